/*
 * Carries three flags fixed at construction and read back through getters; with no setters, an
 * instance never changes.
 */
package valdevia;

public class AiSegmento {
    private boolean run, hascoringa, isValid;

    public AiSegmento(boolean run, boolean hascoringa, boolean isValid) {
        this.run = run;
        this.hascoringa = hascoringa;
        this.isValid = isValid;
    }

    public boolean isRun() {
        return run;
    }

    public boolean isHascoringa() {
        return hascoringa;
    }

    public boolean isValid() {
        return isValid;
    }
}
