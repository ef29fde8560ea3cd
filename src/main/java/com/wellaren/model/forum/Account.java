package com.wellaren.model.forum;

/**
 * One forum module's account: the forum's config, the signed-in user (null for a guest) and the
 * server session.
 */
public class Account {
	public final long moduleId;
	public ForumConfig forumConfig;
	public User user;
	public String session;

	public Account(long moduleId) {
		this.moduleId = moduleId;
	}

	public boolean isSignedIn() {
		return user != null;
	}

	public boolean isGuestSearchAllowed() {
		return forumConfig != null && "1".equals(forumConfig.guestSearch);
	}

	public boolean isPeopleDisabled() {
		return forumConfig != null && "1".equals(forumConfig.peopleDisabled);
	}

	public boolean isMessageSupported() {
		return forumConfig != null && "1".equals(forumConfig.messageSupported);
	}

	public boolean isConversationSupported() {
		return forumConfig != null && "1".equals(forumConfig.conversationSupported);
	}
}
