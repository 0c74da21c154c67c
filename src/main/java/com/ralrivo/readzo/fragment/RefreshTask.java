/*
 * Runs on the fragment's handler and gives the fragment's collected items to its adapter's
 * replaceItems.
 */
package com.ralrivo.readzo.fragment;

final class RefreshTask implements Runnable {
  final RenderTask task;

  RefreshTask(RenderTask task) {
    this.task = task;
  }

  @Override
  public void run() {

    task.callback.fragment.adapter.replaceItems(task.callback.fragment.items);

  }
}
