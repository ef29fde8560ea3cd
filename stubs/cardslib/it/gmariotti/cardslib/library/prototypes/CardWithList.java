// Stand-in for the card library's CardWithList (it.gmariotti.cardslib), which no registry here
// serves: only the members that the forum screens and CardViewNative call.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
	private CardHeader cardHeader;
	private List<ListObject> children;

	public CardWithList(Context context) {
		super(context);
	}

	public void init() {
		initCard();
		cardHeader = initCardHeader();
		children = initChildren();
	}

	public CardHeader getCardHeader() {
		return cardHeader;
	}

	public List<ListObject> getChildren() {
		return children;
	}

	protected abstract void initCard();

	protected abstract CardHeader initCardHeader();

	protected abstract List<ListObject> initChildren();

	public abstract int getChildLayoutId();

	/** Fills one row view, inflated from getChildLayoutId(), for the given list object. */
	public abstract View setupChildView(ListObject object, View convertView);

	/** Turns swiping rows away on or off; this stand-in has no swiping, so rows always stay. */
	public void setSwipeable(boolean swipeable) {
	}

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject object);
	}

	public static class DefaultListObject implements ListObject {
		private OnItemClickListener onItemClickListener;

		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.onItemClickListener = onItemClickListener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return onItemClickListener;
		}
	}
}
