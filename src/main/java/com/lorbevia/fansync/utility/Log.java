/*
 * Offers a single static method whose empty body means calls to it have no effect.
 */
package com.lorbevia.fansync.utility;

public class Log {
    public static void noOp() {

    }
}
