package com.robot;

/**
 * 机器人服务器控制器基类，路由按 @ActionKey 登记其子类的方法
 */
public class GameController {
}
