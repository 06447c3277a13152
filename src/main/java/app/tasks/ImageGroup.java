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
	
	public ImageGroup(Uri c, List<ImageItem> d, Uri t) {
		this.coverUri = c;
		// A null list is stored as an empty list, so data is never null.
		this.data = (d != null) ? d : Collections.<ImageItem>emptyList();
		this.thumbnailUri = t;
	}

}
