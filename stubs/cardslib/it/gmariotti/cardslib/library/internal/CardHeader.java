// Stand-in for the card library's CardHeader (it.gmariotti.cardslib), which no registry here
// serves: only the members that the forum screens and CardViewNative call.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
	public String mTitle;
	private final int innerLayout;

	public CardHeader(Context context, int innerLayout) {
		this.innerLayout = innerLayout;
	}

	public int getInnerLayout() {
		return innerLayout;
	}

	/** Fills the header view that CardViewNative inflated from the inner layout. */
	public void setupInnerViewElements(View view) {
	}
}
