/*
 * Selects how content is scaled into a view: fit, crop or fill.
 */
package net.midanex.sdk.camera;

public enum ScaleType
{
    FIT,
    CROP,
    FILL;
}
