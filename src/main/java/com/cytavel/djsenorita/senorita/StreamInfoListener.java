/*
 * Takes the tags read for an item and turns them into the activity's track-info dialog. It clears
 * the pending-request fields and copies the item's title and description, plus the artist, album
 * and year, into the activity. Then it shows the dialog.
 */
package com.cytavel.djsenorita.senorita;

final class StreamInfoListener implements TrackInfoCallback
{
  final Audio551265 activity;
  final AudioItem item;

  StreamInfoListener(Audio551265 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is filled, so both are never shown together.
    this.activity.removeDialog(Audio551265.PROGRESS_DIALOG);
    // Nulling the task and the pending item marks that no lookup is in flight any more.
    this.activity.metadataTask = null;
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year instead of earlier
    // values.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // This path has no stream-server data, so the Shoutcast text is always cleared.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Resets the scroll so the new text starts at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio551265.TRACK_DIALOG);
  }
}
