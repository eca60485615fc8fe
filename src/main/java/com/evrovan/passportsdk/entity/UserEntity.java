/*
 * Configuration bag of per-provider app ids, secrets and redirect URLs, plus a client id and
 * secret, an account name, find-password page options, a skin name, an SSO app list and one
 * BaseExtraEntity. Every setter stores its argument as given, with no checks or copies. All
 * reference fields therefore default to null, and only the two boolean flags carry preset values.
 */
package com.evrovan.passportsdk.entity;

import java.util.ArrayList;

public class UserEntity {

	/**
	 * Mobile and wap ids are separate fields per provider, so setting one leaves the other null.
	 */
	private String qqMobileAppId;
	private String qqWapAppId;
	private String weiboMobileAppId;
	private String weiboWapAppId;
	private String weiboRedirectUrl;
	private String weChatMobileAppId;
	private String weChatWapAppId;
	private String miMobileAppId;
	private String miMobileSecret;
	private String miRedirectUrl;
	private String fbMobileAppId;

	private String clientId;
	private String clientSecret;
	private String userAccount;

	/**
	 * Defaults to true, while findPasswordPauseTimers defaults to false. Both are primitives, so
	 * unlike the string fields they can never be null.
	 */
	private boolean findPasswordDestroyFlag = true;
	private boolean findPasswordPauseTimers = false;
	private String findPasswordReturnUrl;
	private String webViewSkin;
	/**
	 * setSsoAppList keeps the caller's list reference, so later changes to that list show through
	 * getSsoAppList. It is null until set.
	 */
	private ArrayList<String> ssoAppList;

	/**
	 * Declared as the base type, so a subclass such as HuaWeiEntity can be stored here.
	 * getExtraEntity returns it as BaseExtraEntity, and a caller needing the subtype must cast.
	 */
	private BaseExtraEntity extraEntity;

	public ArrayList<String> getSsoAppList() {
		return ssoAppList;
	}

	public void setSsoAppList(ArrayList<String> ssoAppList) {
		this.ssoAppList = ssoAppList;
	}

	public String getQqMobileAppId() {
		return qqMobileAppId;
	}

	public void setQqMobileAppId(String qqMobileAppId) {
		this.qqMobileAppId = qqMobileAppId;
	}

	public String getQqWapAppId() {
		return qqWapAppId;
	}

	public void setQqWapAppId(String qqWapAppId) {
		this.qqWapAppId = qqWapAppId;
	}

	public String getWeiboMobileAppId() {
		return weiboMobileAppId;
	}

	public void setWeiboMobileAppId(String weiboMobileAppId) {
		this.weiboMobileAppId = weiboMobileAppId;
	}

	public String getWeiboWapAppId() {
		return weiboWapAppId;
	}

	public void setWeiboWapAppId(String weiboWapAppId) {
		this.weiboWapAppId = weiboWapAppId;
	}

	public String getWeiboRedirectUrl() {
		return weiboRedirectUrl;
	}

	public void setWeiboRedirectUrl(String weiboRedirectUrl) {
		this.weiboRedirectUrl = weiboRedirectUrl;
	}

	public String getWeChatMobileAppId() {
		return weChatMobileAppId;
	}

	public void setWeChatMobileAppId(String weChatMobileAppId) {
		this.weChatMobileAppId = weChatMobileAppId;
	}

	public String getWeChatWapAppId() {
		return weChatWapAppId;
	}

	public void setWeChatWapAppId(String weChatWapAppId) {
		this.weChatWapAppId = weChatWapAppId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getFindPasswordReturnUrl() {
		return findPasswordReturnUrl;
	}

	public void setFindPasswordReturnUrl(String findPasswordReturnUrl) {
		this.findPasswordReturnUrl = findPasswordReturnUrl;
	}

	public boolean isFindPasswordDestroyFlag() {
		return findPasswordDestroyFlag;
	}

	public void setFindPasswordDestroyFlag(boolean findPasswordDestroyFlag) {
		this.findPasswordDestroyFlag = findPasswordDestroyFlag;
	}

	public boolean isFindPasswordPauseTimers() {
		return findPasswordPauseTimers;
	}

	public void setFindPasswordPauseTimers(boolean findPasswordPauseTimers) {
		this.findPasswordPauseTimers = findPasswordPauseTimers;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getWebViewSkin() {
		return webViewSkin;
	}

	public void setWebViewSkin(String webViewSkin) {
		this.webViewSkin = webViewSkin;
	}

	public BaseExtraEntity getExtraEntity() {
		return extraEntity;
	}

	public void setExtraEntity(BaseExtraEntity extraEntity) {
		this.extraEntity = extraEntity;
	}

	public String getMiMobileAppId() {
		return miMobileAppId;
	}

	public void setMiMobileAppId(String miMobileAppId) {
		this.miMobileAppId = miMobileAppId;
	}

	public String getMiMobileSecret() {
		return miMobileSecret;
	}

	public void setMiMobileSecret(String miMobileSecret) {
		this.miMobileSecret = miMobileSecret;
	}

	public String getMiRedirectUrl() {
		return miRedirectUrl;
	}

	public void setMiRedirectUrl(String miRedirectUrl) {
		this.miRedirectUrl = miRedirectUrl;
	}

	/**
	 * setFacebookMobileAppId and getFbMobileAppId both use the field fbMobileAppId, but the two
	 * accessors do not share one property name.
	 */
	public void setFacebookMobileAppId(String fbMobileAppId) {
		this.fbMobileAppId = fbMobileAppId;
	}

	public String getFbMobileAppId() {
		return fbMobileAppId;
	}

}
