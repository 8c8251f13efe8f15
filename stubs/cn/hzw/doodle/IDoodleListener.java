// Stands for cn.hzw.doodle.IDoodleListener of the Doodle editing library, which no registry serves:
// told when the editing view knows its size and can take items.
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodle;

public interface IDoodleListener {
    void onReady(IDoodle doodle);
}
