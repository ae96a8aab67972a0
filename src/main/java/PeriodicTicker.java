/**
 * Calls GameEngine.tick() roughly once a second until the running flag is cleared.
 */
final class PeriodicTicker
implements Runnable
{
    // calls the engine tick once per second while the engine is running
    public final void run()
    {
        while (GameEngine.running) {
            GameEngine.tick();
            try {
                // An interrupt only cuts the pause short. The loop keeps going.
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
        }
    }
}
