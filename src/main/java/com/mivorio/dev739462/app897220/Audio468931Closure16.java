package com.mivorio.dev739462.app897220;

import android.content.DialogInterface;

final class Audio468931Closure16 implements ItemResolver.DialogListener {

    final AudioItem item;
    final Audio468931 outer;

    Audio468931Closure16(Audio468931 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemResolved(ResolvedItem resolvedItem) {
        Audio468931.access$3300(outer, item, resolvedItem);
    }

    @Override
    public final void onDialogResult(String badHtml, int which) {
        if ((which != DialogInterface.BUTTON_NEUTRAL) && (which != DialogInterface.BUTTON_POSITIVE)) {
            return;
        }
        outer.lastBadHtml = badHtml;
    }
}
