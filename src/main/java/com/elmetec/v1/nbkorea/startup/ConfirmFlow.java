/*
 * Runs the post-launch prompts in order: NoticeStep, then PushConfirmStep, which the constructor
 * links as NoticeStep's follower. navigate records the push outcome from PushConfirmStep. It calls
 * the PromotionListener when a step reports with chainMode false, which here is PushConfirmStep
 * because it has no follower.
 */
package com.elmetec.v1.nbkorea.startup;

import android.content.Context;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Navigator;

public class ConfirmFlow extends Navigator {
  private NoticeStep noticeStep;
  private PushConfirmStep pushConfirmStep;
  private boolean confirmed;
  private PromotionListener listener;

  public ConfirmFlow(Context context, PromotionListener listener) {
    super(context);
    this.listener = listener;

    noticeStep = new NoticeStep();
    pushConfirmStep = new PushConfirmStep();

    // linking
    noticeStep.setCompletionListener(pushConfirmStep);
  }

  public void start() {
    noticeStep.attach(context, this);
  }

  @Override
  public void navigate(BaseController controller, boolean chainMode) {
    if (controller instanceof PushConfirmStep) {
      // getConfirmed returns a boxed Boolean, unboxed by this cast.
      confirmed = (boolean)((PushConfirmStep) controller).getConfirmed();
    }

    if (controller instanceof NoticeStep) {
      // the notice step yields no result
    }

    if (!chainMode && listener != null) {
      listener.onPromotionFinished(this);
    }
  }

  public interface PromotionListener {
    public void onPromotionFinished(ConfirmFlow navigator);
  }
}
