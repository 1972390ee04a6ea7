package com.selmetix.pnote.util;

public class InstructionUtil {
  /**
   *
   * @param instruction 指令数据
   * @param sum_index 校验和的下标位
   * @return 返回校验和
   */
  public static int getCommandSum(byte[] instruction, int sum_index){
    // Sums signed bytes from index 2 up to, but not including, sum_index, so 0xFF adds -1.
    int sum = 0;
    for (int i = 2;i<sum_index;i++){
      sum += instruction[i];
    }
    return sum;
  }
}
