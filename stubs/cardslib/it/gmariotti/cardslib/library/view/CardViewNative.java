// Stand-in for the card library's CardViewNative (it.gmariotti.cardslib), which no registry here
// serves: it shows a CardWithList as its header followed by one row per list object.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		if (!(card instanceof CardWithList)) {
			return;
		}
		CardWithList listCard = (CardWithList) card;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		CardHeader header = listCard.getCardHeader();
		if (header != null) {
			View headerView = inflater.inflate(header.getInnerLayout(), this, false);
			header.setupInnerViewElements(headerView);
			addView(headerView);
		}
		for (final CardWithList.ListObject object : listCard.getChildren()) {
			View row = listCard.setupChildView(object, inflater.inflate(listCard.getChildLayoutId(), this, false));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (object.getOnItemClickListener() != null) {
						object.getOnItemClickListener().onItemClick(object);
					}
				}
			});
			addView(row);
		}
	}

	/** Replaces the shown card with another one. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
