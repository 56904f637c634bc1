package com.ralronix.djbabibumbumbum.offline;

/**
 * Shows the track info dialog (2) for an item once its info has loaded, closing the progress
 * dialog (3) first.
 */
final class Audioplayer_1620814071_341aede3c9$17 implements TrackInfoListener {
   final AudioItem item;

   final Audioplayer_1620814071_341aede3c9 player;

   Audioplayer_1620814071_341aede3c9$17(Audioplayer_1620814071_341aede3c9 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.player.removeDialog(3);
      Audioplayer_1620814071_341aede3c9.access$5300(this.player);
      this.player.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year left empty and only the
      // item's own title and description filled in.
      if(trackInfo != null) {
         this.player.trackInfoArtist = trackInfo.artist;
         this.player.trackInfoAlbum = trackInfo.album;
         this.player.trackInfoYear = trackInfo.year;
      } else {
         this.player.trackInfoArtist = "";
         this.player.trackInfoAlbum = "";
         this.player.trackInfoYear = "";
      }

      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1620814071_341aede3c9.access$5100(this.player);
      // Set before showDialog so the dialog sees that track info is being shown.
      this.player.showingTrackInfo = true;
      Audioplayer_1620814071_341aede3c9.access$5500(this.player);
      this.player.showDialog(2);
   }
}
