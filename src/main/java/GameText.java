/**
 * The fixed strings that GameCanvas draws.
 */
public class GameText {
    /**
     * showHelp shows six lines at a time from its scroll offset, and draws lines 0, 10, 23, 34
     * and 35 in the highlight color.
     */
    public static String[] helpLines = {
        "【基本操作】",
        "方向键：行走",
        "确定键：对话",
        "左软键：菜单",
        "右软键：返回",
        "菜单中上下选",
        "【战斗】",
        "左右键选指令",
        "确定键：执行",
        "攻击耗内力10",
        "【攻击时机】",
        "主角冲到敌前",
        "时按确定出招",
        "防御：回内力",
        "物品：用药品",
    };
    /**
     * Names of the fight status cells 0..4, in the order of the fight commands.
     */
    public static String[] fightCommands = {"攻击", "防御", "物品", "逃跑", "状态"};
    public static String[] statusLabels = {"生命", "内力"};
}
