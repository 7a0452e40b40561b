package app.torvinia;

import android.net.Uri;

import java.io.Serializable;

public class UriHolder implements Serializable {
	// Kept as text, because Uri itself is not Serializable.
	private String uri;

	public Uri getUri() {
		return uri == null ? null : Uri.parse(uri);
	}

	public void setUri(Uri uri) {
		this.uri = uri == null ? null : uri.toString();
	}
}
