/*
 * Shows a forum module's account screen as two cards, one with account actions and one with forum
 * links, both built from the module's Account at the moment they are made. onCreate grabs the
 * application context, and onActivityCreated then reads the module id, fetches the Account, hides
 * both cards and starts LoadCardsTask. That task loads the forum config and signs in when needed,
 * then builds fresh cards and fades out the progress bar. The refresh item and request code 111
 * rerun the same task. A search query opens a search screen, and sign-out clears the user and runs
 * SignOutTask. The inner cards and items read the fragment's account, appContext and moduleId both
 * when they are built and when they are clicked.
 */
package com.wellaren.fragment.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.manager.ModuleStore;
import com.wellaren.model.forum.Account;
import com.wellaren.task.BaseTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.betabtech.cmodels.guide.lego.technic.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own SearchView listener, so the search widget set up in onCreateOptionsMenu calls
 * back into onClose, onQueryTextSubmit and onQueryTextChange here.
 */
public final class ForumAccountFragment extends BaseFragment
  implements SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
  /**
   * Set in onCreate, which runs before every other method here that reads it, including the inner
   * cards built later.
   */
  protected ApplicationContext appContext;
  /**
   * Read from the fragment arguments in onActivityCreated and passed on as ARG_MODULE_ID to every
   * screen this fragment starts.
   */
  protected long moduleId;
  /**
   * The same Account object the module store holds, fetched once. Each rebuild of the cards reads
   * its current state, and sign-out writes null into its user field.
   */
  private Account account;
  private CardViewNative accountCard;
  private CardViewNative forumCard;
  /**
   * Kept so the refresh item can tell whether a load is still in progress before it starts
   * another.
   */
  private LoadCardsTask loadTask;
  private SearchView searchView;
  /**
   * Stays null until the options menu is built. onQueryTextSubmit uses it, but it is only reached
   * through the listener attached after this field is set.
   */
  protected MenuItem searchItem = null;

  @Override
  public final boolean onClose()
  {
    // Returning false lets SearchView do its default close behaviour of clearing the query and
    // collapsing back to the icon.
    return false;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would never be
    // called.
    setHasOptionsMenu(true);
    // Uses the application context rather than the activity, so appContext holds only the app-wide
    // object with its theme, module and credential stores.
    this.appContext = ((ApplicationContext)getActivity().getApplicationContext());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The theme's PrimaryBgColor string picks the layout. Only the exact value "DARK" gives the
    // dark variant, and any other value, in any letter case, gets the light one.
    if (this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
      return inflater.inflate(R.layout.forum_account_dark, null);
    return inflater.inflate(R.layout.forum_account_light, null);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The arguments must carry ARG_MODULE_ID. If they lack it, getLong returns 0 and that id is
    // passed to the module store as is.
    this.moduleId = getArguments().getLong("ARG_MODULE_ID");
    this.account = this.appContext.moduleStore.getAccount(this.moduleId);
    // The card views are found through the activity's hierarchy, which at this point already
    // contains this fragment's inflated layout.
    this.accountCard = ((CardViewNative)getActivity().findViewById(R.id.card_account));
    // Both cards stay hidden until the first load completes, and onPostExecute then shows them.
    this.accountCard.setVisibility(View.GONE);
    this.forumCard = ((CardViewNative)getActivity().findViewById(R.id.card_forum));
    this.forumCard.setVisibility(View.GONE);
    // The first load starts here, and the refresh item and onActivityResult start later ones by
    // the same pattern of a new task assigned to loadTask.
    this.loadTask = new LoadCardsTask();
    this.loadTask.execute();
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_browse_option_menu, menu);
    try
    {
      MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
      this.searchItem = menu.findItem(R.id.menu_search);
      // Search is hidden whenever the host is not MainActivity, and otherwise whenever guest
      // search is off and nobody is signed in. For example, a guest with guest search allowed in
      // MainActivity sees it, and a signed-in user in another activity does not.
      if ((!this.account.isGuestSearchAllowed()) && (!this.account.isSignedIn()) || (!(getActivity() instanceof MainActivity)))
      {
        this.searchItem.setVisible(false);
      }
      else
      {
        this.searchItem.setVisible(true);
        // The action view is the SearchView declared in the menu XML. The inner try keeps a
        // failure while configuring it from skipping the icon colouring below.
        this.searchView = ((SearchView)this.searchItem.getActionView());
        try
        {
          this.searchView.setIconifiedByDefault(true);
          this.searchView.setQueryHint(getString(R.string.search_hint));
          // The lookup may return null, and the searchable info is then left unset.
          SearchManager searchManager = (SearchManager)this.appContext.getSystemService(Context.SEARCH_SERVICE);
          if (searchManager != null)
          {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            this.searchView.setSearchableInfo(searchableInfo);
          }
          this.searchView.setOnQueryTextListener(this);
          this.searchView.setOnCloseListener(this);
        }
        catch (Exception ex)
        {
          ErrorLogger.log(ex);
        }
        // White icons when the action bar calls for a white foreground
        if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE)
        {
          refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
          this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
        }
        else
        {
          refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
          this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
        }
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled. Every item, handled or not, still falls through to the
    // superclass, and its return value is what this method returns.
    switch (item.getItemId())
    {
    case R.id.menu_refresh:
      // Only reload when no load is still running
      if ((this.loadTask == null) || (this.loadTask.status == BaseTask.Status.FINISHED))
      {
        // A new task object is made on each refresh, so a finished task is never executed a second
        // time.
        this.loadTask = new LoadCardsTask();
        this.loadTask.execute();
      }
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 111 triggers a reload of both cards. The result code and data are ignored,
    // so a cancelled result reloads too.
    if (requestCode == 111)
    {
      this.loadTask = new LoadCardsTask();
      this.loadTask.execute();
    }
  }

  @Override
  public final boolean onQueryTextChange(String newText)
  {
    // Returning false leaves typing to SearchView's default handling. Nothing is searched until
    // the query is submitted.
    return false;
  }

  @Override
  public final boolean onQueryTextSubmit(String query)
  {
    // The query goes unchanged to the search screen together with the module id, and an empty
    // submission is passed on as it is.
    Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
    intent.putExtra("ARG_MODULE_ID", this.moduleId);
    intent.putExtra("ARG_SEARCH_QUERY", query);
    getActivity().startActivity(intent);
    // Collapsing the action view returns the toolbar to its icon state once the search screen is
    // launched.
    this.searchItem.collapseActionView();
    return true;
  }

  private void hideProgress()
  {
    try
    {
      // The view can be gone by the time a load finishes, and then the progress bar is left
      // untouched.
      if (getView() != null)
      {
        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        // The fade alone would leave the bar in the layout after the animation ends, so the
        // listener sets it to GONE once the fade completes.
        fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
        progressBar.startAnimation(fadeOutAnimation);
      }
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  private void showProgress()
  {
    try
    {
      // There is no view check here. If getView() returns null, the resulting exception is caught
      // and logged and no progress is shown.
      ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
      progressBar.setVisibility(View.VISIBLE);
    }
    catch (Exception ex)
    {
      ErrorLogger.log(ex);
    }
  }

  /**
   * Lists forum-wide entries: a People row when member lists are visible to this user, and always
   * a Statistics row. It is rebuilt on every load.
   */
  public final class ForumInfoCard extends CardWithList
  {
    private List<CardWithList.ListObject> items;

    public ForumInfoCard(Context context)
    {
      super(context);
    }

    @Override
    protected final void initCard()
    {
      // Cards are rebuilt rather than dismissed, so swiping them away is turned off.
      setSwipeable(false);
    }

    @Override
    protected final List<CardWithList.ListObject> initChildren()
    {
      this.items = new ArrayList<CardWithList.ListObject>();
      boolean showPeople;
      // People stays hidden when there is no forum config or the account disables it. Otherwise it
      // shows to signed-in users, and to guests only when guestMemberList is exactly "1". For
      // example, config present with guestMemberList "0" and a signed-in user shows it, and the
      // same config with a guest hides it.
      if ((account.forumConfig == null) || (account.isPeopleDisabled()) || (((account.forumConfig.guestMemberList == null) || (!account.forumConfig.guestMemberList.equals("1"))) && (!account.isSignedIn())))
        showPeople = false;
      else
        showPeople = true;
      if (showPeople)
      {
        ForumInfoItem peopleItem = new ForumInfoItem(this);
        peopleItem.title = ForumAccountFragment.this.getString(R.string.people);
        peopleItem.key = "PEOPLE";
        peopleItem.iconRes = R.drawable.ic_group_grey600_48dp;
        this.items.add(peopleItem);
      }
      // Statistics is added unconditionally, so this list is never empty and always ends with that
      // row.
      ForumInfoItem statisticsItem = new ForumInfoItem(this);
      statisticsItem.title = ForumAccountFragment.this.getString(R.string.statistics);
      statisticsItem.key = "STATISTICS";
      statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
      this.items.add(statisticsItem);
      return this.items;
    }

    @Override
    public final int getChildLayoutId()
    {
      // Each row layout follows the same exact-match "DARK" rule as the fragment layout.
      if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        return R.layout.forum_account_cardwithlist_item_dark;
      return R.layout.forum_account_cardwithlist_item_light;
    }

    @Override
    protected final CardHeader initCardHeader()
    {
      ForumInfoHeader header = new ForumInfoHeader(this.mContext);
      header.mTitle = ForumAccountFragment.this.getString(R.string.forum);
      return header;
    }

    @Override
    public final View setupChildView(CardWithList.ListObject object, View convertView)
    {
      TextView labelView = (TextView)convertView.findViewById(R.id.row_label);
      TextView valueView = (TextView)convertView.findViewById(R.id.row_value);
      ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
      // The cast holds because initChildren only ever adds ForumInfoItem objects to this card.
      ForumInfoItem item = (ForumInfoItem)object;
      labelView.setText(item.title);
      valueView.setText(item.value);
      iconView.setImageResource(item.iconRes);
      // Every row icon in both cards gets the same fixed tint, an alpha of 200 over an RGB blue of
      // 60, 178, 239.
      iconView.setColorFilter(Color.argb(200, 60, 178, 239));
      return convertView;
    }

    public final class ForumInfoItem extends CardWithList.DefaultListObject
    {
      public int iconRes;
      public String key;
      public String title;
      public String value;

      public ForumInfoItem(Card parentCard)
      {
        super(parentCard);
        // One listener per item picks its destination by the item's key string, so a key other
        // than STATISTICS or PEOPLE does nothing on click.
        setOnItemClickListener(new CardWithList.OnItemClickListener()
        {
          @Override
          public final void onItemClick(CardWithList.ListObject object)
          {
            ForumInfoItem clickedItem = (ForumInfoItem)object;
            if (clickedItem.key.equals("STATISTICS"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
            else if (clickedItem.key.equals("PEOPLE"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
          }
        });
      }
    }

    public final class ForumInfoHeader extends CardHeader
    {
      /**
       * The icon shows only when this URL is non-empty. The card creates its header without
       * setting it, so the forum header shows no icon unless a caller fills it in.
       */
      public String avatarUrl;

      public ForumInfoHeader(Context context)
      {
        super(context, R.layout.forum_account_cardwithlist_header_main);
      }

      @Override
      public final void setupInnerViewElements(View view)
      {
        if (view != null)
        {
          SimpleDraweeView iconView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
          if (iconView != null)
          {
            // TextUtils.isEmpty treats null and "" alike, so both hide the icon.
            if (TextUtils.isEmpty(this.avatarUrl))
            {
              iconView.setVisibility(View.GONE);
            }
            else
            {
              try
              {
                // Passing the old controller lets Fresco reuse it for the view. Animated images
                // are loaded but not started.
                iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
              }
              catch (Exception ex)
              {
                ErrorLogger.log(ex);
              }
            }
          }
          TextView titleView = (TextView)view.findViewById(R.id.card_header_title);
          if (titleView != null)
          {
            titleView.setText(this.mTitle);
            // The header title colour follows the same "DARK" theme check as the rows, and takes
            // its colour resource from the application context.
            if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
              titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
            else
              titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
          }
        }
      }
    }
  }

  /**
   * Lists account actions that depend on sign-in state. Signed-out users get sign-in and maybe
   * sign-up, and signed-in users get messages and conversations where supported, then profile and
   * sign-out.
   */
  public final class AccountCard extends CardWithList
  {
    private List<CardWithList.ListObject> items;

    public AccountCard(Context context)
    {
      super(context);
    }

    @Override
    protected final void initCard()
    {
      setSwipeable(false);
    }

    @Override
    protected final List<CardWithList.ListObject> initChildren()
    {
      this.items = new ArrayList<CardWithList.ListObject>();
      // Sign-in and sign-out states never mix here. Without sign-in the list starts with SIGNIN,
      // and with it the list always ends with PROFILE then SIGNOUT, so it is never empty.
      if (!ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem signInItem = new AccountItem(this);
        signInItem.title = ForumAccountFragment.this.getString(R.string.sign_in);
        signInItem.action = "SIGNIN";
        signInItem.iconRes = R.drawable.ic_person_grey600_18dp;
        this.items.add(signInItem);
      }
      if (!ForumAccountFragment.this.account.isSignedIn())
      {
        // Sign-up is offered only when the forum config exists and signUpEnabled is exactly "1". A
        // null config or null flag both hide it.
        if ((account.forumConfig != null) && (account.forumConfig.signUpEnabled != null) && (account.forumConfig.signUpEnabled.equals("1")))
        {
          AccountItem signUpItem = new AccountItem(this);
          signUpItem.title = ForumAccountFragment.this.getString(R.string.sign_up);
          signUpItem.action = "SIGNUP";
          signUpItem.iconRes = R.drawable.ic_person_grey600_18dp;
          this.items.add(signUpItem);
        }
      }
      // Messages and conversations each need their own support flag. For example, a signed-in user
      // whose forum supports messages but not conversations sees Messages, Profile, Sign out.
      if ((ForumAccountFragment.this.account.isSignedIn()) && (ForumAccountFragment.this.account.isMessageSupported()))
      {
        AccountItem messagesItem = new AccountItem(this);
        messagesItem.title = ForumAccountFragment.this.getString(R.string.messages);
        messagesItem.action = "MESSAGE";
        messagesItem.iconRes = R.drawable.ic_message_grey600_18dp;
        this.items.add(messagesItem);
      }
      if ((ForumAccountFragment.this.account.isSignedIn()) && (ForumAccountFragment.this.account.isConversationSupported()))
      {
        AccountItem conversationsItem = new AccountItem(this);
        conversationsItem.title = ForumAccountFragment.this.getString(R.string.conversations);
        conversationsItem.action = "CONVERSATION";
        conversationsItem.iconRes = R.drawable.ic_message_grey600_18dp;
        this.items.add(conversationsItem);
      }
      if (ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem profileItem = new AccountItem(this);
        profileItem.title = ForumAccountFragment.this.getString(R.string.profile);
        profileItem.action = "PROFILE";
        profileItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
        this.items.add(profileItem);
      }
      if (ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem signOutItem = new AccountItem(this);
        signOutItem.title = ForumAccountFragment.this.getString(R.string.sign_out);
        signOutItem.action = "SIGNOUT";
        signOutItem.iconRes = R.drawable.ic_person_grey600_18dp;
        this.items.add(signOutItem);
      }
      return this.items;
    }

    @Override
    protected final CardHeader initCardHeader()
    {
      AccountHeader header = new AccountHeader(this.mContext);
      // The user's name and avatar appear only for a signed-in account with a non-empty user name.
      // Otherwise the header reads the generic account title and, with avatarUrl left null, shows
      // the default avatar.
      if ((ForumAccountFragment.this.account.isSignedIn()) && (!TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)))
      {
        header.mTitle = ForumAccountFragment.this.account.user.userName;
        header.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
      }
      else
      {
        header.mTitle = ForumAccountFragment.this.getString(R.string.account);
      }
      return header;
    }

    @Override
    public final View setupChildView(CardWithList.ListObject object, View convertView)
    {
      TextView labelView = (TextView)convertView.findViewById(R.id.row_label);
      TextView valueView = (TextView)convertView.findViewById(R.id.row_value);
      ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
      AccountItem item = (AccountItem)object;
      labelView.setText(item.title);
      valueView.setText(item.value);
      iconView.setImageResource(item.iconRes);
      iconView.setColorFilter(Color.argb(200, 60, 178, 239));
      return convertView;
    }

    @Override
    public final int getChildLayoutId()
    {
      if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        return R.layout.forum_account_cardwithlist_item_dark;
      return R.layout.forum_account_cardwithlist_item_light;
    }

    public final class AccountItem extends CardWithList.DefaultListObject
    {
      public String action;
      public int iconRes;
      public String title;
      public String value;

      public AccountItem(Card parentCard)
      {
        super(parentCard);
        // Clicks dispatch on the action string with exact matches. Each branch that opens a screen
        // passes the module id, and an action that matches no branch does nothing.
        setOnItemClickListener(new CardWithList.OnItemClickListener()
        {
          @Override
          public final void onItemClick(CardWithList.ListObject object)
          {
            AccountItem clickedItem = (AccountItem)object;
            if (clickedItem.action.equals("MESSAGE"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
            else if (clickedItem.action.equals("CONVERSATION"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
            else if (clickedItem.action.equals("SETTINGS"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
            else if (clickedItem.action.equals("PEOPLE"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(intent);
            }
            else if (clickedItem.action.equals("PROFILE"))
            {
              // Sign-in state is checked again at click time rather than taken from when the card
              // was built, since the account can change in between.
              if (ForumAccountFragment.this.account.isSignedIn())
              {
                Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                // The profile screen receives the signed-in user's own name and id from the
                // Account.
                intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                ForumAccountFragment.this.getActivity().startActivity(intent);
              }
            }
            else if (clickedItem.action.equals("SIGNIN"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              // This is the activity's startActivityForResult, so the result for code 3, like code
              // 7 below, is delivered to the host activity's onActivityResult.
              ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
            }
            else if (clickedItem.action.equals("SIGNUP"))
            {
              Intent intent = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
              intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
            }
            else if (clickedItem.action.equals("SIGNOUT"))
            {
              // Sign-out asks first. The negative button has no listener and only dismisses the
              // dialog, leaving the account as it was.
              new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                  // Sign-out order: the in-memory user and the stored user name and password are
                  // cleared on the UI thread first. The server sign-out then runs in the
                  // background, and the main screen's navigation is refreshed without waiting for it.
                  ForumAccountFragment.this.account.user = null;
                  // Both stored credentials are set to null for this account, so a later load has
                  // no saved user name or password to restore.
                  ForumAccountFragment.this.appContext.credentialStore.setUserName(ForumAccountFragment.this.account, null);
                  ForumAccountFragment.this.appContext.credentialStore.setPassword(ForumAccountFragment.this.account, null);
                  // The cards are not rebuilt here. They keep their signed-in rows until the next
                  // load, which is why the PROFILE click checks sign-in again.
                  new SignOutTask().execute();
                  // Only MainActivity gets its navigation refreshed, and other hosts are left as
                  // they are.
                  if (ForumAccountFragment.this.getActivity() instanceof MainActivity)
                    ((MainActivity)ForumAccountFragment.this.getActivity()).refreshNavigation();
                }
              }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
            }
          }
        });
      }
    }

    public final class AccountHeader extends CardHeader
    {
      /**
       * Filled only for a signed-in user, from the account's avatarUrl. When empty, a
       * theme-matched default picture is shown instead.
       */
      public String avatarUrl;

      public AccountHeader(Context context)
      {
        super(context, R.layout.forum_account_cardwithlist_header_main);
      }

      @Override
      public final void setupInnerViewElements(View view)
      {
        if (view != null)
        {
          SimpleDraweeView iconView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
          if (iconView != null)
          {
            // One try covers both image branches. A bad avatar URL or a Fresco failure is logged,
            // and the title below is still set.
            try
            {
              if (TextUtils.isEmpty(this.avatarUrl))
              {
                // No avatar: fall back to the theme's default picture
                if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
                  iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
                else
                  iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
              }
              else
              {
                // Loads the remote avatar the same way as the forum header, reusing the old
                // controller with animation autoplay off.
                iconView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setAutoPlayAnimations(false).setOldController(iconView.getController()).build());
              }
            }
            catch (Exception ex)
            {
              ErrorLogger.log(ex);
            }
          }
          TextView titleView = (TextView)view.findViewById(R.id.card_header_title);
          if (titleView != null)
          {
            titleView.setText(this.mTitle);
            if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
              titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
            else
              titleView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
          }
        }
      }
    }
  }

  /**
   * Holds the bar it hides, so the bar's visibility does not depend on the fragment's view still
   * being attached when the fade ends.
   */
  final class ProgressHideListener
    implements Animation.AnimationListener
  {
    private ProgressBar progressBar;

    public ProgressHideListener(ProgressBar progressBar)
    {
      this.progressBar = progressBar;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
      // Runs when the fade-out ends and makes the bar leave the layout instead of snapping back to
      // visible.
      this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }
  }

  /**
   * Loads forum config and restores the session when needed, then replaces both cards with freshly
   * built ones.
   */
  private final class LoadCardsTask extends BaseTask
  {
    private Boolean loadData()
    {
      Boolean loaded;
      try
      {
        // Config is loaded only when the account has none, so repeated refreshes reuse the
        // existing config.
        if (ForumAccountFragment.this.account.forumConfig == null)
          ForumAccountFragment.this.appContext.moduleStore.loadConfig(ForumAccountFragment.this.moduleId);
        // Sign-in is attempted only when the account has no user, for example after sign-out nulls
        // it or on first open.
        if (ForumAccountFragment.this.account.user == null)
        {
          // Restore the saved credentials before signing in again
          if (!ForumAccountFragment.this.appContext.moduleStore.hasCredentials())
          {
            String userName = ForumAccountFragment.this.appContext.credentialStore.getUserName(ForumAccountFragment.this.account);
            String password = ForumAccountFragment.this.appContext.credentialStore.getPassword(ForumAccountFragment.this.account);
            ForumAccountFragment.this.appContext.moduleStore.setCredentials(userName, password);
          }
          // A sign-in failure that throws ends up in the catch below. A sign-in that returns
          // without throwing counts as loaded.
          ForumAccountFragment.this.appContext.moduleStore.signIn(ForumAccountFragment.this.moduleId);
        }
        loaded = true;
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
        // Any exception from config or sign-in is logged and reported as false instead of
        // propagating.
        loaded = false;
      }
      return loaded;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Card building calls the fragment's getString, which needs the fragment attached, so a load
      // finishing after detach builds nothing. The result is not read, so a failed load still
      // rebuilds the cards from the account's current state.
      if (ForumAccountFragment.this.isAdded())
      {
        AccountCard newAccountCard = new AccountCard(ForumAccountFragment.this.appContext);
        // init() runs the card's initCard, initChildren and initCardHeader, which read the account
        // as it stands right now.
        newAccountCard.init();
        // On the first load the card is set on the view. Later loads hand the new card to the
        // view's replaceCard instead.
        if (ForumAccountFragment.this.accountCard.getCard() == null)
          ForumAccountFragment.this.accountCard.setCard(newAccountCard);
        else
          ForumAccountFragment.this.accountCard.replaceCard(newAccountCard);
        ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
        ForumInfoCard newForumCard = new ForumInfoCard(ForumAccountFragment.this.appContext);
        newForumCard.init();
        if (ForumAccountFragment.this.forumCard.getCard() == null)
          ForumAccountFragment.this.forumCard.setCard(newForumCard);
        else
          ForumAccountFragment.this.forumCard.replaceCard(newForumCard);
        ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
        // The progress bar fades out only on this attached path. After a detach nothing fades,
        // since there is no view left to update.
        ForumAccountFragment.this.hideProgress();
      }
    }

    @Override
    protected final void onPreExecute()
    {
      // Runs before doInBackground, so the progress bar is visible for the length of the load.
      ForumAccountFragment.this.showProgress();
    }

    @Override
    protected final Object doInBackground()
    {
      return loadData();
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  private final class SignOutTask extends BaseTask
  {
    /**
     * Holds the boolean returned by the module store's signOut call.
     */
    private boolean signedOut;

    @Override
    protected final void onPreExecute()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      try
      {
        // The call's return value is discarded, and any exception it throws is logged.
        ForumAccountFragment.this.isAdded();
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex);
      }
    }

    @Override
    protected final Object doInBackground()
    {
      // The module store's own user name and password are cleared only after signOut returns, so
      // the sign-out call still has them available.
      this.signedOut = ForumAccountFragment.this.appContext.moduleStore.signOut(ForumAccountFragment.this.moduleId);
      ModuleStore moduleStore = ForumAccountFragment.this.appContext.moduleStore;
      moduleStore.userName = null;
      moduleStore.password = null;
      // Returns null whatever signOut reported, and onPostExecute above does not read its
      // argument.
      return null;
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
