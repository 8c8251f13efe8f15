// Stands for cn.hzw.doodle.DoodlePen of the Doodle editing library (obfuscated c.b.a.o in the code),
// which no registry serves: what an item draws with.
package cn.hzw.doodle;

public enum DoodlePen {
    BITMAP
}
