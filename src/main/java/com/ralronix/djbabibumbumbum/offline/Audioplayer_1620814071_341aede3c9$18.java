package com.ralronix.djbabibumbumbum.offline;

/**
 * Fallback that shows the info dialog with only the item's title and description and clears every
 * looked-up field.
 */
final class Audioplayer_1620814071_341aede3c9$18 implements Runnable {
   final AudioItem item;

   final Audioplayer_1620814071_341aede3c9 player;

   Audioplayer_1620814071_341aede3c9$18(Audioplayer_1620814071_341aede3c9 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void run() {
      // Removes the progress dialog before dialog 2 opens, so the two never show together.
      this.player.removeDialog(3);
      Audioplayer_1620814071_341aede3c9.access$5300(this.player);
      Audioplayer_1620814071_341aede3c9.access$5500(this.player);
      this.player.trackInfoTitle = this.item.title;
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1620814071_341aede3c9.access$5100(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
