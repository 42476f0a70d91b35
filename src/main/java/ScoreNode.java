/**
 * Plain data holder; nodes link one way through next.
 */
public final class ScoreNode {

        public int score; //分数
        public int rank;//排名
        public ScoreNode next;//下一个分数节点
        public Player profile;//玩家资料
        public int level;//当时过关的关卡
        public int count;
        public int time;
        public byte kind;//游戏类型
        public boolean valid;
        public Rect achievement;//勋章

}
