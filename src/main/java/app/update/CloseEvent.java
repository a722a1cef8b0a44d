package app.update;

/**
 * Posted on the default EventBus to close the fragment shown on the index screen.
 */
public class CloseEvent {
}
