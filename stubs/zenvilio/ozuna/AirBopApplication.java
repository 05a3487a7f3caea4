package zenvilio.ozuna;

import android.app.Application;

/**
 * Stand-in for the push-messaging base application: an outside service that is not part of this
 * app. It only lets AndromoApplication start; no messages are registered or received.
 */
public class AirBopApplication extends Application
{
}
