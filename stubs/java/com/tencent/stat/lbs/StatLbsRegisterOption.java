// Stand-in for the Tencent MTA location SDK's options for a registration: a plain type, as LocationHandler only casts to it.
package com.tencent.stat.lbs;

public class StatLbsRegisterOption {
}
