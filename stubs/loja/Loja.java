// Stand-in for a store billing client (in-app chip packs and the subscription): no store can be
// reached here, so every purchase answers unpaid and nothing is charged or granted. The answer
// comes on the main looper, as a store client's does, for this project.
package loja;

import android.os.Handler;
import android.os.Looper;

public class Loja {
    public interface OnCompraListener {
        void onCompra(String produto, boolean pago);
    }

    public static void compra(final String produto, final OnCompraListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompra(produto, false);
            }
        });
    }
}
