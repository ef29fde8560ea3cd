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
 * Account screen for one forum module: an account card with sign-in, sign-up or member actions,
 * and a forum card with people and statistics links. Both cards are rebuilt from the current
 * Account state each time LoadCardsTask finishes.
 */
public final class ForumAccountFragment extends BaseFragment
  implements SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
  protected ApplicationContext appContext;
  protected long moduleId;
  private Account account;
  private CardViewNative accountCard;
  private CardViewNative forumCard;
  private LoadCardsTask loadTask;
  private SearchView searchView;
  protected MenuItem searchItem = null;

  @Override
  public final boolean onClose()
  {
    // Returning false lets SearchView carry out its default close behaviour.
    return false;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    this.appContext = ((ApplicationContext)getActivity().getApplicationContext());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The "DARK" theme value picks the dark layout; any other value gets the light one. The view
    // is inflated without a parent.
    if (this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
      return inflater.inflate(R.layout.forum_account_dark, null);
    return inflater.inflate(R.layout.forum_account_light, null);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The fragment must be created with an ARG_MODULE_ID argument. Without it, getLong returns 0
    // and the account is looked up for module 0.
    this.moduleId = getArguments().getLong("ARG_MODULE_ID");
    this.account = this.appContext.moduleStore.getAccount(this.moduleId);
    this.accountCard = ((CardViewNative)getActivity().findViewById(R.id.card_account));
    // 8 is View.GONE. Both cards stay hidden until the first load completes, and onPostExecute
    // then sets them to 0 (VISIBLE).
    this.accountCard.setVisibility(8);
    this.forumCard = ((CardViewNative)getActivity().findViewById(R.id.card_forum));
    this.forumCard.setVisibility(8);
    this.loadTask = new LoadCardsTask();
    this.loadTask.execute(new Void[0]);
  }

  @Override
  public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.forum_browse_option_menu, menu);
    try
    {
      MenuItem localMenuItem = menu.findItem(R.id.menu_refresh);
      this.searchItem = menu.findItem(R.id.menu_search);
      // Reads as (guest search off AND not signed in) OR host is not MainActivity. So search is
      // hidden for guests without guest search, and whenever another activity hosts this fragment.
      if ((!this.account.isGuestSearchAllowed()) && (!this.account.isSignedIn()) || (!(getActivity() instanceof MainActivity)))
      {
        this.searchItem.setVisible(false);
      }
      else
      {
        this.searchItem.setVisible(true);
        this.searchView = ((SearchView)this.searchItem.getActionView());
        // This inner catch keeps a failing search setup from skipping the icon tinting below. The
        // outer catch would abandon the rest of the menu.
        try
        {
          this.searchView.setIconifiedByDefault(true);
          this.searchView.setQueryHint(getString(R.string.search_hint));
          // "search" is the Context.SEARCH_SERVICE name. The lookup may return null, and the
          // searchable info is then left unset.
          SearchManager localSearchManager = (SearchManager)this.appContext.getSystemService("search");
          if (localSearchManager != null)
          {
            SearchableInfo localSearchableInfo = localSearchManager.getSearchableInfo(getActivity().getComponentName());
            this.searchView.setSearchableInfo(localSearchableInfo);
          }
          this.searchView.setOnQueryTextListener(this);
          this.searchView.setOnCloseListener(this);
        }
        catch (Exception localException2)
        {
          ErrorLogger.log(localException2);
        }
        // White icons when the action bar calls for a white foreground
        if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.theme.ActionBarBgColor)) == -1)
        {
          localMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
          this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
        }
        else
        {
          localMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
          this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
        }
      }
    }
    catch (Exception localException1)
    {
      ErrorLogger.log(localException1);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.menu_refresh:
      // Only reload when no load is still running
      if ((this.loadTask == null) || (this.loadTask.status == BaseTask.Status.FINISHED))
      {
        this.loadTask = new LoadCardsTask();
        this.loadTask.execute(new Void[0]);
      }
      break;
    default:
      break;
    }
    // Always passes the item on to super, including after a refresh.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 111 triggers a reload. Every result code for it is treated the same, so a
    // cancelled result reloads too.
    if (requestCode == 111)
    {
      this.loadTask = new LoadCardsTask();
      this.loadTask.execute(new Void[0]);
    }
  }

  @Override
  public final boolean onQueryTextChange(String newText)
  {
    // Typing does nothing; only a submitted query is acted on.
    return false;
  }

  @Override
  public final boolean onQueryTextSubmit(String query)
  {
    // The query is handed to ForumSearchActivity together with the module id rather than being
    // searched here.
    Intent localIntent = new Intent(this.appContext, ForumSearchActivity.class);
    localIntent.putExtra("ARG_MODULE_ID", this.moduleId);
    localIntent.putExtra("ARG_SEARCH_QUERY", query);
    getActivity().startActivity(localIntent);
    // Collapses the action view so the search field does not stay expanded when the user comes
    // back.
    this.searchItem.collapseActionView();
    // Returning true marks the submit as handled, so SearchView does not launch its own search
    // intent.
    return true;
  }

  private void hideProgress()
  {
    try
    {
      // getView() is null once the view is destroyed, which can happen before a late task
      // finishes. The fade is then skipped.
      if (getView() != null)
      {
        ProgressBar localProgressBar = (ProgressBar)getView().findViewById(R.id.progress);
        Animation localAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        // The bar is only set to GONE when the fade-out ends, so it stays visible while the
        // animation runs.
        localAnimation.setAnimationListener(new ProgressHideListener(localProgressBar));
        localProgressBar.startAnimation(localAnimation);
      }
    }
    catch (Exception localException)
    {
      ErrorLogger.log(localException);
    }
  }

  private void showProgress()
  {
    try
    {
      // Unlike hideProgress there is no null check here. A missing view ends up in the catch and
      // is logged.
      ProgressBar localProgressBar = (ProgressBar)getView().findViewById(R.id.progress);
      localProgressBar.setVisibility(0);
    }
    catch (Exception localException)
    {
      ErrorLogger.log(localException);
    }
  }

  /**
   * Forum card with a People link and an always-present Statistics link. Tapping a row opens the
   * matching activity for this module.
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
      setSwipeable(false);
    }

    @Override
    protected final List<CardWithList.ListObject> initChildren()
    {
      this.items = new ArrayList();
      Account localAccount1 = ForumAccountFragment.this.account;
      boolean bool1;
      // People is listed only when all of these hold: a forum config exists, people is not
      // disabled, and either guestMemberList is exactly "1" or the user is signed in. A null
      // config or a null guestMemberList counts as not allowed.
      if ((localAccount1.forumConfig == null) || (localAccount1.isPeopleDisabled()) || (((localAccount1.forumConfig.guestMemberList == null) || (!localAccount1.forumConfig.guestMemberList.equals("1"))) && (!localAccount1.isSignedIn())))
        bool1 = false;
      else
        bool1 = true;
      if (bool1)
      {
        ForumInfoItem localForumInfoItem3 = new ForumInfoItem(this);
        localForumInfoItem3.title = ForumAccountFragment.this.getString(R.string.people);
        localForumInfoItem3.key = "PEOPLE";
        localForumInfoItem3.iconRes = R.drawable.ic_group_grey600_48dp;
        this.items.add(localForumInfoItem3);
      }
      // Statistics is always added, so this card never has an empty list.
      ForumInfoItem localForumInfoItem4 = new ForumInfoItem(this);
      localForumInfoItem4.title = ForumAccountFragment.this.getString(R.string.statistics);
      localForumInfoItem4.key = "STATISTICS";
      localForumInfoItem4.iconRes = R.drawable.ic_view_list_grey600_18dp;
      this.items.add(localForumInfoItem4);
      return this.items;
    }

    @Override
    public final int getChildLayoutId()
    {
      if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        return R.layout.forum_account_cardwithlist_item_dark;
      return R.layout.forum_account_cardwithlist_item_light;
    }

    @Override
    protected final CardHeader initCardHeader()
    {
      ForumInfoHeader localForumInfoHeader = new ForumInfoHeader(this.mContext);
      localForumInfoHeader.mTitle = ForumAccountFragment.this.getString(R.string.forum);
      return localForumInfoHeader;
    }

    @Override
    public final View setupChildView(CardWithList.ListObject object, View convertView)
    {
      TextView localTextView1 = (TextView)convertView.findViewById(R.id.row_label);
      TextView localTextView2 = (TextView)convertView.findViewById(R.id.row_value);
      ImageView localImageView = (ImageView)convertView.findViewById(R.id.icon);
      ForumInfoItem localForumInfoItem = (ForumInfoItem)object;
      localTextView1.setText(localForumInfoItem.title);
      localTextView2.setText(localForumInfoItem.value);
      localImageView.setImageResource(localForumInfoItem.iconRes);
      // Icon tint with alpha 200 of 255, about 78% opacity, in a light blue (R60 G178 B239).
      localImageView.setColorFilter(Color.argb(200, 60, 178, 239));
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
        setOnItemClickListener(new CardWithList.OnItemClickListener()
        {
          @Override
          public final void onItemClick(CardWithList.ListObject object)
          {
            ForumInfoItem localForumInfoItem = (ForumInfoItem)object;
            // Rows are told apart by key. A key other than STATISTICS or PEOPLE does nothing when
            // tapped.
            if (localForumInfoItem.key.equals("STATISTICS"))
            {
              Intent localIntent = new Intent(ForumAccountFragment.this.appContext, ForumStatisticsActivity.class);
              localIntent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent);
            }
            else if (localForumInfoItem.key.equals("PEOPLE"))
            {
              Intent localIntent1 = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
              localIntent1.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent1);
            }
          }
        });
      }
    }

    public final class ForumInfoHeader extends CardHeader
    {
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
          SimpleDraweeView localSimpleDraweeView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
          if (localSimpleDraweeView != null)
          {
            // An empty or null avatar URL hides the icon view instead of loading anything.
            if (TextUtils.isEmpty(this.avatarUrl))
            {
              localSimpleDraweeView.setVisibility(8);
            }
            else
            {
              try
              {
                String str = this.avatarUrl;
                // Passing the old controller lets the view reuse it. A URL that fails to build a
                // request is only logged, and the view keeps its previous content.
                localSimpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(str)).build()).setAutoPlayAnimations(false).setOldController(localSimpleDraweeView.getController()).build());
              }
              catch (Exception localException)
              {
                ErrorLogger.log(localException);
              }
            }
          }
          TextView localTextView = (TextView)view.findViewById(R.id.card_header_title);
          if (localTextView != null)
          {
            localTextView.setText(this.mTitle);
            if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
              localTextView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
            else
              localTextView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
          }
        }
      }
    }
  }

  /**
   * Account card whose rows depend on sign-in state. Signed out, it shows Sign in and, if enabled,
   * Sign up. Signed in, it shows Messages and Conversations when supported, then Profile and Sign
   * out. The rows appear in the order added here.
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
      this.items = new ArrayList();
      if (!ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem localAccountItem4 = new AccountItem(this);
        localAccountItem4.title = ForumAccountFragment.this.getString(R.string.sign_in);
        localAccountItem4.action = "SIGNIN";
        localAccountItem4.iconRes = R.drawable.ic_person_grey600_18dp;
        this.items.add(localAccountItem4);
      }
      if (!ForumAccountFragment.this.account.isSignedIn())
      {
        Account localAccount2 = ForumAccountFragment.this.account;
        // Sign up needs a forum config whose signUpEnabled is exactly "1". A null config or null
        // flag hides it.
        boolean bool2 = (localAccount2.forumConfig != null) && (localAccount2.forumConfig.signUpEnabled != null) && (localAccount2.forumConfig.signUpEnabled.equals("1"));
        if (bool2)
        {
          AccountItem localAccountItem3 = new AccountItem(this);
          localAccountItem3.title = ForumAccountFragment.this.getString(R.string.sign_up);
          localAccountItem3.action = "SIGNUP";
          localAccountItem3.iconRes = R.drawable.ic_person_grey600_18dp;
          this.items.add(localAccountItem3);
        }
      }
      if ((ForumAccountFragment.this.account.isSignedIn()) && (ForumAccountFragment.this.account.isMessageSupported()))
      {
        AccountItem localAccountItem1 = new AccountItem(this);
        localAccountItem1.title = ForumAccountFragment.this.getString(R.string.messages);
        localAccountItem1.action = "MESSAGE";
        localAccountItem1.iconRes = R.drawable.ic_message_grey600_18dp;
        this.items.add(localAccountItem1);
      }
      if ((ForumAccountFragment.this.account.isSignedIn()) && (ForumAccountFragment.this.account.isConversationSupported()))
      {
        AccountItem localAccountItem2 = new AccountItem(this);
        localAccountItem2.title = ForumAccountFragment.this.getString(R.string.conversations);
        localAccountItem2.action = "CONVERSATION";
        localAccountItem2.iconRes = R.drawable.ic_message_grey600_18dp;
        this.items.add(localAccountItem2);
      }
      if (ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem localAccountItem6 = new AccountItem(this);
        localAccountItem6.title = ForumAccountFragment.this.getString(R.string.profile);
        localAccountItem6.action = "PROFILE";
        localAccountItem6.iconRes = R.drawable.ic_account_circle_grey600_48dp;
        this.items.add(localAccountItem6);
      }
      if (ForumAccountFragment.this.account.isSignedIn())
      {
        AccountItem localAccountItem7 = new AccountItem(this);
        localAccountItem7.title = ForumAccountFragment.this.getString(R.string.sign_out);
        localAccountItem7.action = "SIGNOUT";
        localAccountItem7.iconRes = R.drawable.ic_person_grey600_18dp;
        this.items.add(localAccountItem7);
      }
      return this.items;
    }

    @Override
    protected final CardHeader initCardHeader()
    {
      AccountHeader localAccountHeader = new AccountHeader(this.mContext);
      // The user name and avatar go in the header only when signed in with a non-empty user name.
      // Otherwise the generic Account title is used and avatarUrl stays null, so the default
      // picture is shown.
      if ((ForumAccountFragment.this.account.isSignedIn()) && (!TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)))
      {
        localAccountHeader.mTitle = ForumAccountFragment.this.account.user.userName;
        localAccountHeader.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
      }
      else
      {
        localAccountHeader.mTitle = ForumAccountFragment.this.getString(R.string.account);
      }
      return localAccountHeader;
    }

    @Override
    public final View setupChildView(CardWithList.ListObject object, View convertView)
    {
      TextView localTextView1 = (TextView)convertView.findViewById(R.id.row_label);
      TextView localTextView2 = (TextView)convertView.findViewById(R.id.row_value);
      ImageView localImageView = (ImageView)convertView.findViewById(R.id.icon);
      AccountItem localAccountItem = (AccountItem)object;
      localTextView1.setText(localAccountItem.title);
      localTextView2.setText(localAccountItem.value);
      localImageView.setImageResource(localAccountItem.iconRes);
      localImageView.setColorFilter(Color.argb(200, 60, 178, 239));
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
        setOnItemClickListener(new CardWithList.OnItemClickListener()
        {
          @Override
          public final void onItemClick(CardWithList.ListObject object)
          {
            AccountItem localAccountItem = (AccountItem)object;
            if (localAccountItem.action.equals("MESSAGE"))
            {
              Intent localIntent8 = new Intent(ForumAccountFragment.this.appContext, ForumMessageActivity.class);
              localIntent8.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent8);
            }
            else if (localAccountItem.action.equals("CONVERSATION"))
            {
              Intent localIntent7 = new Intent(ForumAccountFragment.this.appContext, ForumConversationActivity.class);
              localIntent7.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent7);
            }
            else if (localAccountItem.action.equals("SETTINGS"))
            {
              Intent localIntent6 = new Intent(ForumAccountFragment.this.appContext, ForumSettingsActivity.class);
              localIntent6.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent6);
            }
            else if (localAccountItem.action.equals("PEOPLE"))
            {
              Intent localIntent4 = new Intent(ForumAccountFragment.this.appContext, ForumPeopleActivity.class);
              localIntent4.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivity(localIntent4);
            }
            else if (localAccountItem.action.equals("PROFILE"))
            {
              // Sign-in state is checked again on tap because it can change after the rows were
              // built. This read also depends on account.user being non-null.
              if (ForumAccountFragment.this.account.isSignedIn())
              {
                Intent localIntent3 = new Intent(ForumAccountFragment.this.appContext, ForumProfileActivity.class);
                localIntent3.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                localIntent3.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                localIntent3.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                ForumAccountFragment.this.getActivity().startActivity(localIntent3);
              }
            }
            else if (localAccountItem.action.equals("SIGNIN"))
            {
              Intent localIntent2 = new Intent(ForumAccountFragment.this.appContext, ForumSignInActivity.class);
              localIntent2.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              // Sign-in and sign-up are started through the activity with request codes 3 and 7,
              // not through this fragment, so their results go to the hosting activity.
              ForumAccountFragment.this.getActivity().startActivityForResult(localIntent2, 3);
            }
            else if (localAccountItem.action.equals("SIGNUP"))
            {
              Intent localIntent1 = new Intent(ForumAccountFragment.this.appContext, ForumSignUpActivity.class);
              localIntent1.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
              ForumAccountFragment.this.getActivity().startActivityForResult(localIntent1, 7);
            }
            else if (localAccountItem.action.equals("SIGNOUT"))
            {
              new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                  // Sign-out order: the in-memory user and the stored user name and password are
                  // cleared on the UI thread first. The server sign-out then runs in the
                  // background, and the main screen's navigation is refreshed without waiting for it.
                  ForumAccountFragment.this.account.user = null;
                  ForumAccountFragment.this.appContext.credentialStore.setUserName(ForumAccountFragment.this.account, null);
                  ForumAccountFragment.this.appContext.credentialStore.setPassword(ForumAccountFragment.this.account, null);
                  new SignOutTask().execute(new Void[0]);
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
          SimpleDraweeView localSimpleDraweeView = (SimpleDraweeView)view.findViewById(R.id.card_header_ico);
          if (localSimpleDraweeView != null)
          {
            try
            {
              // Any failure building the avatar request is caught below, so the title is still
              // set.
              if (TextUtils.isEmpty(this.avatarUrl))
              {
                // No avatar: fall back to the theme's default picture
                if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
                  localSimpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(localSimpleDraweeView.getController()).build());
                else
                  localSimpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(localSimpleDraweeView.getController()).build());
              }
              else
              {
                String str = this.avatarUrl;
                localSimpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(str)).build()).setAutoPlayAnimations(false).setOldController(localSimpleDraweeView.getController()).build());
              }
            }
            catch (Exception localException)
            {
              ErrorLogger.log(localException);
            }
          }
          TextView localTextView = (TextView)view.findViewById(R.id.card_header_title);
          if (localTextView != null)
          {
            localTextView.setText(this.mTitle);
            if (ForumAccountFragment.this.appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
              localTextView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
            else
              localTextView.setTextColor(ForumAccountFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
          }
        }
      }
    }
  }

  /**
   * Sets the progress bar to GONE when its fade-out animation ends. Repeat and start events are
   * ignored.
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
      this.progressBar.setVisibility(8);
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
   * Loads the forum config if missing and signs in again if no user is held. Progress is shown
   * before the load, and the cards are rebuilt after it.
   */
  private final class LoadCardsTask extends BaseTask
  {
    /**
     * Returns true when every step completes. Any exception is logged and gives false.
     */
    private Boolean loadData()
    {
      Boolean localBoolean;
      try
      {
        // The config is fetched only once per account; after that, the cached forumConfig is kept.
        if (ForumAccountFragment.this.account.forumConfig == null)
          ForumAccountFragment.this.appContext.moduleStore.loadConfig(ForumAccountFragment.this.moduleId);
        // A sign-in is only attempted when no user is held. It runs every time this task runs
        // until a user is set.
        if (ForumAccountFragment.this.account.user == null)
        {
          // Restore the saved credentials before signing in again
          if (!ForumAccountFragment.this.appContext.moduleStore.hasCredentials())
          {
            String str1 = ForumAccountFragment.this.appContext.credentialStore.getUserName(ForumAccountFragment.this.account);
            String str2 = ForumAccountFragment.this.appContext.credentialStore.getPassword(ForumAccountFragment.this.account);
            ForumAccountFragment.this.appContext.moduleStore.setCredentials(str1, str2);
          }
          ForumAccountFragment.this.appContext.moduleStore.signIn(ForumAccountFragment.this.moduleId);
        }
        localBoolean = Boolean.valueOf(true);
      }
      catch (Exception localException)
      {
        ErrorLogger.log(localException);
        localBoolean = Boolean.valueOf(false);
      }
      return localBoolean;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The task can finish after the fragment is detached. Touching the views or resources then
      // would fail, so nothing is done.
      if (ForumAccountFragment.this.isAdded())
      {
        // The cards are built whatever loadData returned, so a failed load still shows the
        // signed-out rows.
        AccountCard localAccountCard = new AccountCard(ForumAccountFragment.this.appContext);
        localAccountCard.init();
        // On the first load the card is set on the view. Later loads hand the new card to the
        // view's replaceCard instead.
        if (ForumAccountFragment.this.accountCard.getCard() == null)
          ForumAccountFragment.this.accountCard.setCard(localAccountCard);
        else
          ForumAccountFragment.this.accountCard.replaceCard(localAccountCard);
        ForumAccountFragment.this.accountCard.setVisibility(0);
        ForumInfoCard localForumInfoCard = new ForumInfoCard(ForumAccountFragment.this.appContext);
        localForumInfoCard.init();
        if (ForumAccountFragment.this.forumCard.getCard() == null)
          ForumAccountFragment.this.forumCard.setCard(localForumInfoCard);
        else
          ForumAccountFragment.this.forumCard.replaceCard(localForumInfoCard);
        ForumAccountFragment.this.forumCard.setVisibility(0);
        ForumAccountFragment.this.hideProgress();
      }
    }

    @Override
    protected final void onPreExecute()
    {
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

  /**
   * Signs out on the server in the background.
   */
  private final class SignOutTask extends BaseTask
  {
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
        ForumAccountFragment.this.isAdded();
      }
      catch (Exception localException)
      {
        ErrorLogger.log(localException);
      }
    }

    @Override
    protected final Object doInBackground()
    {
      // The ModuleStore user name and password fields are cleared after the call, whatever signOut
      // returned.
      this.signedOut = ForumAccountFragment.this.appContext.moduleStore.signOut(ForumAccountFragment.this.moduleId);
      ModuleStore localModuleStore = ForumAccountFragment.this.appContext.moduleStore;
      localModuleStore.userName = null;
      localModuleStore.password = null;
      return null;
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
