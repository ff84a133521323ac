// Stand-in for the licensing library's checker callback (allow / dontAllow(reason) /
// applicationError(code)), which ships only as an AAR.
package com.b.a.a.a;

public interface m {
    void bn();

    void B(int reason);

    void C(int errorCode);
}
