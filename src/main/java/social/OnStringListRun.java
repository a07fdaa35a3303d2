/*
 * Receives a list of keys; Social.getAmizades passes friend ids here.
 */
package social;

import java.util.List;

public interface OnStringListRun {
    void OnSolicitacoesRun(List<String> chaves);
}
