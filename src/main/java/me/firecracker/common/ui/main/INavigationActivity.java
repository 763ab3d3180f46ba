/*
 * Contract for activities that can open a product list by URL or open search.
 */
package me.firecracker.common.ui.main;

public interface INavigationActivity {
  void toProductList(String listUrl);
  void toSearch();
}
