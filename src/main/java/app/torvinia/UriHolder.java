package app.torvinia;

import android.net.Uri;

import java.io.Serializable;

public class UriHolder implements Serializable {
	public Uri uri;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
