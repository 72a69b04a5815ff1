/*
 * Holds the game's fixed strings as static constants and has no logic. Paired arrays share
 * indices: itemNames with itemDescriptions and skillNames with skillDescriptions, four entries
 * each. A '\n' inside a string marks a forced line break.
 */
package Model;

/**
 * Every text the game shows. A dialogue entry starts with two letters: the speaker (index into
 * characterNames from 'a') and the head variant ('z' for the common head).
 */
public class GameText {
    /**
     * The speaker letter minus 'a' indexes this array, so 'c' selects the third name.
     */
    public static final String[] characterNames = {"龙剑鸣", "木修罗", "店主"};

    public static final String[] locationNames = {"青石镇", "镇外荒野"};

    public static final String[] locationInfo = {
        "青石镇\n山脚下的小镇。镇上有一家杂货铺，店主为人和气。",
        "镇外荒野\n野兽出没之地，行走要小心。听说荒野中有一处古迹，路过的人都要磕头。"
    };

    public static final String[] itemNames = {"金创药", "回神丹", "青锋剑", "护身符"};

    public static final String[] itemDescriptions = {
        "恢复五十点生命。",
        "恢复三十点内力。",
        "武器。攻击力提升五成。",
        "饰品。防御力加五。"
    };

    public static final String price = "价格：";

    public static final String unequipped = "未装备。";

    public static final String[] skillNames = {"剑气斩", "回春术", "裂地击", "清心诀"};

    public static final String[] skillDescriptions = {
        "以剑气伤敌，威力为攻击的一倍半。耗内力八点。",
        "为一名同伴恢复四十点生命。耗内力十点。",
        "重击大地，威力为攻击的两倍。耗内力十二点。",
        "为一名同伴恢复六十点生命。耗内力十五点。"
    };

    /**
     * Each entry's first letter is the speaker and its second the head variant, so "cz" is the
     * third speaker with the common head and "aa" the first speaker with head variant 'a'.
     */
    public static final String[] shopDialogue = {
        "cz客官，欢迎光临小店！",
        "aa老板，我想看看你的货。",
        "cz要买还是要卖？"
    };

    /**
     * Speaker 'b' is the second name here, shown each time with head variant 'a'.
     */
    public static final String[] companionDialogue = {
        "ba这位兄台，请留步。",
        "aa有什么事吗？",
        "ba我想去荒野闯一闯，可否同行？",
        "aa正好缺个帮手，一起走吧。"
    };

    public static final String[] choiceLabels = {"买", "卖", "离开"};

    public static final String signText = "青石镇告示\n"
        + "一、镇内不得斗殴。\n"
        + "二、夜间不得喧哗。\n"
        + "三、出镇向南走。\n"
        + "四、荒野多野兽，结伴而行。\n"
        + "五、受伤可买金创药。\n"
        + "六、内力不足可服回神丹。\n"
        + "七、杂货铺在镇西。\n"
        + "八、古迹前须磕头。\n"
        + "九、拾到财物交还失主。\n"
        + "十、不得毁坏庄稼。\n"
        + "十一、水井旁不得洗衣。\n"
        + "十二、外来客须登记。\n"
        + "十三、集市逢五开市。\n"
        + "十四、夜间关闭镇门。\n"
        + "十五、铁匠铺暂停营业。\n"
        + "十六、寻人请找镇长。\n"
        + "十七、失火请敲锣。\n"
        + "十八、孩童不得出镇。\n"
        + "十九、违者罚银十两。\n"
        + "二十、本告示即日起生效。\n"
        + "二十一、以上各条人人遵守。\n"
        + "二十二、如有疑问请问镇长。\n"
        + "青石镇镇长 谨告";

    public static final String prologue = "天下大乱，妖魔四起。\n\n"
        + "青石镇少年龙剑鸣，\n自幼习剑，\n立志除魔卫道。\n\n"
        + "这一天，\n他背起长剑，\n踏上了旅途……";

    /**
     * Three help pages: the first uses '\n' to put one key per line, while the other two contain
     * no '\n'.
     */
    public static final String[] helpPages = {
        "方向键：移动、选择\n确认键：确认、对话\n左软键：状态菜单\n右软键：返回\n*键：检测框\n#键：遇怪开关",
        "战斗中行动槽满时可以行动：攻击、技能、物品、逃跑。打倒全部敌人获得金钱和经验。",
        "金创药恢复生命，回神丹恢复内力。武器和饰品在状态菜单中装备。"
    };

    public static final String about = "手机角色扮演游戏\n版本 1.0\n\n在手机模拟器上运行。";

    public static final String[] optionNames = {"音效", "音量", "随机遇敌"};

    public static final String on = "开";

    public static final String off = "关";
}
