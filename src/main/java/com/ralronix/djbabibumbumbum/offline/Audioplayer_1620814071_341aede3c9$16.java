package com.ralronix.djbabibumbumbum.offline;

/**
 * Listener for stream info lookups on one item; stores the page returned by some failure codes and
 * passes metadata on to the player.
 */
final class Audioplayer_1620814071_341aede3c9$16 implements ShoutcastInfoTask.Listener {
   final Audioplayer_1620814071_341aede3c9 player;

   final AudioItem item;

   Audioplayer_1620814071_341aede3c9$16(Audioplayer_1620814071_341aede3c9 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void onStatus(String html, int code) {
      // Only codes -3 and -1 keep the returned html; every other code is ignored.
      if(code == -3 || code == -1) {
         this.player.lastHtml = html;
      }

   }

   public final void onTrackMetadata(TrackMetadata meta) {
      Audioplayer_1620814071_341aede3c9.access$3300(this.player, this.item, meta);
   }
}
