/**
 * A popup over the current screen: the action that closes it. Closing it takes it off the screen.
 */
public final class Popup {
    private final int triggerAction;

    public Popup(int triggerAction) {
        this.triggerAction = triggerAction;
    }

    public final int getTriggerAction() {
        return triggerAction;
    }

    public final void close() {
        AppTHQTemplate.setPopup(null);
    }
}
