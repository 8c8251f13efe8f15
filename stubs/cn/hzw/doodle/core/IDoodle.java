// Stands for cn.hzw.doodle.core.IDoodle of the Doodle editing library (obfuscated c.b.a.b0.a in the
// code), which no registry serves: the drawing surface as its items see it.
package cn.hzw.doodle.core;

public interface IDoodle {

    /** Screen pixels per picture pixel. */
    float getDoodleScale();

    /** Screen pixels of one unit of the item frames. */
    float getUnitSize();

    /** Degrees the picture is turned on the surface. */
    float getDoodleRotation();
}
