-- 账号表：jiqiren=9998 为机器人，start 0 空闲 1 已启动
CREATE TABLE IF NOT EXISTS `account` (
    `id` INT NOT NULL PRIMARY KEY,
    `acc` VARCHAR(64),
    `nick` VARCHAR(64),
    `portrait` VARCHAR(255),
    `password` VARCHAR(64),
    `jiqiren` INT NOT NULL DEFAULT 0,
    `start` INT NOT NULL DEFAULT 0
);
