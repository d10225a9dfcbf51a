// Stand-in for the Tencent MTA analytics SDK's start-up exception (the stand-in never throws it).
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
