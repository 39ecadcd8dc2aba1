// Stand-in for Baidu's map point of interest: the plain map has none, so none is ever passed.
package com.baidu.mapapi.map;

public class MapPoi {
}
