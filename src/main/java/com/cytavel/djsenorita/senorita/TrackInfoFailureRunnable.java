/*
 * Shows the activity's track-info dialog when no details could be fetched. First it closes the
 * progress dialog and clears the pending-request fields. It fills the same activity fields as a
 * successful lookup, but takes them from the item alone.
 */
package com.cytavel.djsenorita.senorita;

final class TrackInfoFailureRunnable implements Runnable
{
  final Audio551265 activity;
  final AudioItem item;

  TrackInfoFailureRunnable(Audio551265 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog with no fetched info: only the item's title and description are
    // filled, every other field is blank.
    this.activity.removeDialog(Audio551265.PROGRESS_DIALOG);
    this.activity.metadataTask = null;
    // Nulling these marks that no lookup is in flight.
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio551265.TRACK_DIALOG);
  }
}
