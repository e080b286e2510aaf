/*
 * Connects a Shoutcast info task to the outer object for one item. Metadata is handed to
 * showTrackInfo together with the item, and a status-page parse failure records the item's URL in
 * lastBadHtml.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Forwards Shoutcast track results and errors to the outer activity for one item.
 */
final class Audio534583TrackListener implements ShoutcastInfoTask.TrackListener
{
	final Audio534583 outer;
	final AudioItem item;
	Audio534583TrackListener(final Audio534583 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
    @Override
    final public void onMetadata(final ShoutcastMetadata result)
    {
    	// The item is passed along so the outer object knows which track the metadata belongs to.
    	outer.showTrackInfo(item,result);
    }
    
    @Override
    final public void onError(final String html, final int status)
    {
    	// Status codes NOT_A_NUMBER and NOT_A_STATUS_LINE (a status page that cannot be parsed)
    	// both keep the stream's URL as lastBadHtml, which the outer guard compares before asking
    	// again. Every other code is ignored.
    	switch(status) {
    	// The html argument is ignored; only the status code picks a case.
    	case ShoutcastInfoTask.NOT_A_NUMBER:
    	case ShoutcastInfoTask.NOT_A_STATUS_LINE:
    		outer.lastBadHtml=item.uri;
    	default:
    		
    	}
    	
    }
	
}
