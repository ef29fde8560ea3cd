package com.wellaren.model.forum;

/** A forum's config flags, each "1" (on) or "0" (off), as the forum server sends them. */
public class ForumConfig {
	public String guestSearch;
	public String peopleDisabled;
	public String messageSupported;
	public String conversationSupported;
	public String guestMemberList;
	public String signUpEnabled;
}
