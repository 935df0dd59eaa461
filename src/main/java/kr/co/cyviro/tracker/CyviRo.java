package kr.co.cyviro.tracker;

import kr.co.cyviro.insight.CyviRoCore;

/**
 * The name the app calls. Every call is a static member of CyviRoCore, reached through this name.
 */
public class CyviRo extends CyviRoCore {
}
