package com.ralrivo.readzo.fragment;

/**
 * Loads one stored page. When new ids were added, it posts a RefreshTask after 100 ms; errors are
 * printed.
 */
final class RenderTask implements Runnable {
  final NewCategoryCallback callback;
  private final int page;

  RenderTask(NewCategoryCallback callback, int page) {
    this.callback = callback;
    this.page = page;
  }

  @Override
  public void run() {
    try {
      if (callback.fragment.addNewItems(callback.fragment.store.getTopNews(page))) {
        callback.fragment.handler.postDelayed(new RefreshTask(this), 100);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
