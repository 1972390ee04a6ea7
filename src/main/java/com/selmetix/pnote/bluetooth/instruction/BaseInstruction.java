package com.selmetix.pnote.bluetooth.instruction;

/**
 * 指令实体的基类
 */
public class BaseInstruction {
}
