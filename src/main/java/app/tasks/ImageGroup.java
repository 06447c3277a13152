/*
 * Plain holder for a group of images: a cover URI, a thumbnail URI and a list of items.
 */
package app.tasks;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class ImageGroup {
	static class ImageItem {
		
		ImageItem(String messageType, String messageId, Uri imageUri, String user) {
			
		}
	}

	@SuppressWarnings("unused")
	private Uri coverUri, thumbnailUri;
	@SuppressWarnings("unused")
	private List<ImageItem> data;
	
	public ImageGroup(Uri coverUri, List<ImageItem> data, Uri thumbnailUri) {
		this.coverUri = coverUri;
		// A null list becomes the immutable empty list, so data is never null.
		this.data = (data != null) ? data : Collections.<ImageItem>emptyList();
		this.thumbnailUri = thumbnailUri;
	}

}
