/*
 * Base text source holding one optional string: the constructor stores the enabled flag and clears
 * the text, getLength reports -1 while no text is set, and isReady stays false.
 */
package diplomat.server.job;

abstract class AbstractTextSource implements TextSource {
    boolean enabled;
    String text = null;

    public AbstractTextSource(boolean enabled) {
        this.enabled = enabled;
        reset();
    }

    @Override
    public String getText() {
        return text;
    }

    // -1 when no text is present
    @Override
    public int getLength() {
        return text == null ? -1 : text.length();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void reset() {
        text = null;
    }
}
