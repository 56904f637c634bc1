package com.ralronix.djbabibumbumbum.offline;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast in place of the info dialog.
 */
final class Audioplayer_1620814071_341aede3c9$19 implements Runnable {
   final Audioplayer_1620814071_341aede3c9 player;

   Audioplayer_1620814071_341aede3c9$19(Audioplayer_1620814071_341aede3c9 player) {
      this.player = player;
   }

   public final void run() {
      this.player.removeDialog(3);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
   }
}
