// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which can't be had here (not
// served on Maven Central): the 1.x names point at the served 2.x kernel's listeners.
package com.scwang.smartrefresh.layout.listener

typealias OnRefreshListener = com.scwang.smart.refresh.layout.listener.OnRefreshListener

typealias OnLoadMoreListener = com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
