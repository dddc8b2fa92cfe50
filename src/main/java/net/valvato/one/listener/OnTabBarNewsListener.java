/*
 * Callback contract with four methods, each receiving an int type code.
 */
package net.valvato.one.listener;

public interface OnTabBarNewsListener {
	public void OnSectionNews(int iType);
	public void OnSyncNews(int iType);
	public void OnHotNews(int iType);
	public void OnMineNews(int iType);
}
