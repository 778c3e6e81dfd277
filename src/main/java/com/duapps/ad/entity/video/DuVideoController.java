package com.duapps.ad.entity.video;

/**
 * Video controller of a native ad; no ad here has video, so every getVideoController() returns null.
 */
public class DuVideoController {
}
