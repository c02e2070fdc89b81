package com.elvobex.callerid.callscreening;

public final class R {
    private R() {
    }
}
