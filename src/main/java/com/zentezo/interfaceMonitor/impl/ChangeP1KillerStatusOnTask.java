/*
 * Sends a heartbeat in an endless loop, sleeping five minutes before each call to
 * changeP1killerStatusOn; an interrupt is printed and then ignored.
 */
package com.zentezo.interfaceMonitor.impl;

/**
 * 修改监控状态为启动状态
 *
 */
public class ChangeP1KillerStatusOnTask implements Runnable {

    public void run(){
        while(true){
            try {
                Thread.sleep(1000 * 60 * 5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            InterfaceMonitorServiceImpl.changeP1killerStatusOn();
        }
    }

}
