// Stand-in for the card library's Card (it.gmariotti.cardslib), which no registry here serves:
// only the members that the forum screens call.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
	protected Context mContext;

	public Card(Context context) {
		mContext = context;
	}
}
