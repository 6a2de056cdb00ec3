/*
 * Passes a metadata lookup's outcome on to the activity. The listed failure statuses record the
 * location, and a resolved result opens the item's track info through showTrackInfo.
 */
package com.cytavel.djsenorita.senorita;

final class TrackInfoResolveListener
  implements MetadataFetchTask.ResolveListener
{
  final Audio551265 activity;
  final AudioItem item;

  TrackInfoResolveListener(Audio551265 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String location, int status)
  {
    // Only an unreachable server or a page that is no status page stores the location in
    // lastBadHtml; any other status leaves it as it was.
    if ((status == MetadataFetchTask.STATUS_NOT_A_STATUS_PAGE) || (status == MetadataFetchTask.STATUS_UNREACHABLE))
      this.activity.lastBadHtml = location;
  }

  @Override
  public final void onResolved(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
