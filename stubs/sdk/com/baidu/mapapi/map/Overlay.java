// Stand-in for Baidu's overlay base type: what MapView.getOverlays() holds.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
