package social;

/**
 * Receives the friendship state: 0 friends, 1 my request is pending, 2 neither.
 */
public interface OnAmizadeSituacaoRun {
    void OnAmizadeSituacaoRun(int valor);
}
