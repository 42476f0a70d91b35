/*
 * Runs a leaderboard screen on a fixed 240x320 canvas, with all state kept in static fields.
 * open() lays out the score upload form and reload() the ranking list, so one of them must run
 * before paint(), which reads the rows, the network client and the layout sizes they set. paint()
 * is called each frame. It shows the error page while errorCode is nonzero; otherwise it picks a
 * page from pageState, and each page both draws itself and reads AppCanvas.keyStates to move to
 * another page. Network work goes through setState(), which shows the waiting page until
 * IntegralClient.status reaches 4 and then restores the saved page. saveScore() keeps a sorted
 * local top 20 in record 1 of a RecordStore, and close() releases everything and hands control
 * back to the menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// 积分榜画面
public final class RankingScreen 
{
    /**
     * Page states held in pageState. paint() also routes 3 to the records page and 4 to the waiting
     * screen, which have no named constant here.
     */
    private static final byte READY = 0;
    /**
     * UPLOADING selects the upload form and CHECKING the list that draws every held row without
     * paging.
     */
    private static final byte UPLOADING = 1;
    private static final byte CHECKING = 2;   
    /**
     * Error codes share numbers with the page states, but they live in errorCode, not pageState, so
     * the two ranges never mix.
     */
    private static final byte NETWORK_ERROR = 1;
    private static final byte DATA_ERROR = 2;
    private static final byte UTF_ERROR = 3;
    /**
     * While editMode equals UPDATE_MODE, the upload form shows a phone field and confirming goes
     * through a network request; any other value saves the score locally instead.
     */
    private static final byte UPDATE_MODE = 0;    
    /**
     * host is copied into each new IntegralClient, and storename names the RecordStore that
     * saveScore() opens.
     */
    public static String gameId;
    public static String host ;
    public static String storename;
    private static byte pageState = 0;// 页面状态
    public static byte errorCode = 0;// 错误信息    
    /**
     * Each element is a String[3] of rank, name and score text, and the paged views index it by
     * (page - 1) * pageSize.
     */
    public static Vector rows;           // 榜单列表   
    /**
     * A blank input after trim() makes the upload form draw a hint in place of the text.
     */
    public static String nameInput = "";    // 上传画面状态
    public static String phoneInput = "";      
    /**
     * Chooses which input box gets the blinking frame and which field key 5 opens for editing.
     */
    public static boolean nameFocused = true;  
    public static int score, pageSize;      // 分数, 每页条数
    public static int rank, cmode, proId;   // 排名, 上传模式, 产品号
    /**
     * returnState holds the page that the waiting page switches to once the request finishes.
     */
    private static byte returnState = 0, editMode = 0;  
    /**
     * Only picks which message the ranking page shows when rows is empty.
     */
    public static boolean no_data = false;
    // 布局相关
    private static int fontHeight;
    /**
     * animFrame runs 0..200 and then wraps to 0, shared by the form's blinking frame and the
     * waiting dots; the X margins are fixed, while the Y positions of the score, name and phone
     * boxes are recomputed on each paint of the form.
     */
    private static int animFrame = 0, titleHeight, listHeight, footerHeight, dialogX = 0x0003, dialogY, dialogWidth, dialogHeight,
            scoreX = 0x0007, scoreY, scoreWidth, scoreHeight, nameX = 0x0007, nameY, nameWidth, nameHeight, phoneX = 0x0007, phoneY, phoneWidth, phoneHeight;      
    private static int rowWidth, rowHeight, rowMargin = 3;
    /**
     * page is 1-based; paintRankingPage finds its last page by dividing totalPages by pageSize and
     * rounding up.
     */
    public static int page = 1, totalPages;
    /**
     * Grows by one dot per waiting frame and is reset to a phase message every fifth frame.
     */
    public static String loadingText = "正在链接网络.";
    public static IntegralClient network;
    // 输入对话框
    public static InputDialog keyboard;

    /**
     * Sizes are derived from the current font height; with fontHeight 16: titleHeight 18,
     * footerHeight 22, listHeight 280, rowHeight 45, pageSize (280 - 12) / 45 = 5, dialogHeight
     * 96, dialogY 112. AppCanvas.screenGraphics must already be set.
     */
    public static void open(int scoreValue, String gameIdValue, String storenameValue, String hostValue) {
        host = hostValue;
        storename = storenameValue;    
        gameId = gameIdValue;
        rows = new Vector();           
        network = new IntegralClient();
        network.host = host;
        score = scoreValue;
        editMode = UPDATE_MODE;
        // The screen opens on the upload form for the given score, in network mode.
        pageState = UPLOADING;
        page = 1;
        fontHeight = AppCanvas.screenGraphics.getFont().getHeight();
        titleHeight = fontHeight + 2;
        footerHeight = fontHeight + 6;
        listHeight = 320 - titleHeight - footerHeight;
        rowWidth = 240 - 2 * rowMargin;
        rowHeight = fontHeight * 2 + 7 + 6;
        pageSize = (listHeight - 12) / rowHeight;
        dialogHeight = fontHeight * 4 + 16 * 2;
        dialogY = (320 - dialogHeight) / 2;
        dialogWidth = 240 - 2 * dialogX;
        nameWidth = 240 - 2 * nameX;
        nameHeight = fontHeight + 4;
        scoreWidth = nameWidth;
        scoreHeight = nameHeight;
        phoneWidth = 240 - 2 * phoneX;
        phoneHeight = fontHeight + 4;
        keyboard = new InputDialog();
    }

    // 重置榜单数据
     public static void reload(String gameIdValue, String storenameValue, String hostValue ) 
    {
        // Differs from open() by leaving score, the inputs and errorCode untouched and by landing
        // on the ranking list rather than the form.
        host = hostValue;
        storename = storenameValue;         
        gameId = gameIdValue;
        rows = new Vector();        
        page = 1;
        fontHeight = AppCanvas.screenGraphics.getFont().getHeight();
        titleHeight = fontHeight + 2;
        footerHeight = fontHeight + 6;
        listHeight = 320 - titleHeight - footerHeight;
        rowWidth = 240 - 2 * rowMargin;
        // Rows here are 6 pixels shorter than in open(); with fontHeight 16 that gives rowHeight
        // 39 and pageSize 268 / 39 = 6.
        rowHeight = fontHeight * 2 + 7;
        pageSize = (listHeight - 12) / rowHeight;
        network = new IntegralClient(); 
        network.host = host;
        editMode = UPDATE_MODE;
        pageState = READY;
    }

    /**
     * A nonzero errorCode overrides every page, and pageState values outside 0..4 draw nothing.
     */
    public static void paint(Graphics graphics) 
    {   if(errorCode != 0)
        paintError(graphics);
        else 
        switch (pageState) 
        {
        default:
         break;
        case READY:
         paintRankingPage(graphics);
         break;
        case UPLOADING:
         paintUploadForm(graphics);
         break;
        case CHECKING:
         paintRecordsFull(graphics);
         break;
        case 3:
         paintRecordsPage(graphics);
         break;
        case 4:
         paintWaiting(graphics);
        }
    }

        /**
         * Leaves the clip set to the filled rectangle, so later drawing stays inside it until a
         * caller resets the clip.
         */
        private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }

        private static void drawText(Graphics graphics, String text, int x, int y, int color, int anchor) {
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
        }

    /**
     * Draws only the outline, by joining the three corners in turn.
     */
    private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
    {
            graphics.drawLine(x1, y1, x2, y2);//上顶点
            graphics.drawLine(x2, y2, x3, y3);
            graphics.drawLine(x3, y3, x1, y1);
    }
    /**
     * Both draws the ranking list and handles its keys. The keys are tested in an else-if chain,
     * so at most one action runs per frame.
     */
    private static void paintRankingPage(Graphics graphics) 
    {   
        fillRect(graphics, 0, 0, 240, 320, 0x77D6E7);// 背景
        graphics.setColor(0xBFF0FA);
        graphics.fillRect(0, titleHeight, 240, listHeight);
        graphics.setColor(0x57C0D8);
        graphics.drawLine(0, titleHeight, 240, titleHeight);
        graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);        
        int color = 0x10BDE1;// 按钮底色
        int borderColor = 0x0793B8;  // 按钮边框        
        int textColor = 0xFFFFFF;        //  字体颜色
        int margin = 3;
        graphics.setColor(color);
        // The left button is sized by the width of "上传", although "查询" is the text drawn on it.
        graphics.fillRect(margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, fontHeight + 2 );
        graphics.setColor(borderColor);
        graphics.drawRect(margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, fontHeight + 2 );        
        
        graphics.setColor(color);
        graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2 );
        graphics.setColor(borderColor);
        graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2);        
        graphics.setColor(textColor);  // 按钮字体白色
        graphics.drawString("查询", 3, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x005E77);
        graphics.drawString("积分榜", 120, 2, Graphics.TOP | Graphics.HCENTER); //标题

        // Shows rows (page - 1) * pageSize up to one page further, clamped to rows.size(); for
        // example, with pageSize 5, page 2 and 7 rows, indices 5 and 6 are shown.
        if (rows.size() != 0) {
            int i = (page - 1) * pageSize;
            int j = i + pageSize;
            if (j > rows.size())
                j = rows.size();
            for (int k = i; k < j; k++)
            {
                // k % pageSize turns the absolute index into the slot on the page, so row 5 is
                // drawn in the top slot when pageSize is 5.
                int rowY = titleHeight + 4 + 2  + k % pageSize * rowHeight;                
                drawRow(graphics, (String[])rows.elementAt(k), rowY);
            }
                graphics.setColor(0x10BDE1);//翻页三角
                if (page > 1) 
                   drawTriangle( graphics,120, titleHeight  + 1,
                                      120 - 2, titleHeight +1 + 4, 
                                      120 + 2, titleHeight + 1 + 4);
                // Hides the down marker on the last page; with totalPages 12 and pageSize 5 the
                // last page is 12 / 5 + 1 = 3.
                if (page != totalPages / pageSize + (totalPages % pageSize == 0 ? 0 : 1)) 
                   drawTriangle( graphics, 120, titleHeight + listHeight - 1,
                                 120 - 2, titleHeight + listHeight - 1- 4, 
                                 120 + 2, titleHeight + listHeight - 1-4); 
        } 
        else 
        {
            if(no_data)
            {
              graphics.setColor(0xFFFFFF);
              graphics.drawString("服务器暂无数据", 120, 160, Graphics.TOP | Graphics.HCENTER);
            } 
            else
            {
              graphics.setColor(0xFFFFFF);
              graphics.drawString("按左软件查询", 120, 160, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        // Bit 0x1000 runs network request 1 and comes back to this list.
        if ((AppCanvas.keyStates & 0x1000) != 0) {
            setState(READY, (byte) 1);
        } else if ((AppCanvas.keyStates & 0x2000) != 0) {
                close();

        } else if ((AppCanvas.keyStates & 0x100) != 0) {
            // Moves forward only while page is below the last page computed from totalPages.
            if (page < (totalPages / pageSize) + (totalPages % pageSize == 0 ? 0 : 1))
            {
                page++;
                 // Compares the new page with the number of pages held locally, rounded up; with 5
                 // rows and pageSize 5 only one page is held, so moving to page 2 triggers a
                 // fetch.
                 int k = rows.size() / pageSize + (rows.size() % pageSize == 0 ? 0 : 1); //已加载的页数
                 if (k < page) {
                    int playerRank = rank; // the query only borrows rank to start after the last held row
                    // The rank column of the last held row must parse as an int, or parseInt
                    // throws; rank gets its old value back right after setState returns.
                    rank = Integer.parseInt(((String[]) rows.lastElement())[0]);
                    setState(READY, (byte) 1);
                    rank = playerRank;
                 }

            }
         
        } else if ((AppCanvas.keyStates & 4) != 0 && page > 1) {
            page--;
        }
    }
    
    /**
     * Draws the upload form and handles its keys. Once positioned, each box is drawn in two steps:
     * its fill and border first, then its text, under a clip.
     */
    private static void paintUploadForm(Graphics graphics){
        fillRect(graphics, 0, 0, 240, 320, 0x77D6E7);// 背景
        graphics.setColor(0xBFF0FA);
        graphics.fillRect(0, titleHeight, 240, listHeight);
        graphics.setColor(0x57C0D8);
        graphics.drawLine(0, titleHeight, 240, titleHeight);
        graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        graphics.setColor(0x57C0D8);
        graphics.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);

        graphics.setColor(0xFFD100);//积分标题栏橙色
        graphics.fillRect(dialogX, dialogY, dialogWidth, fontHeight + 4);
        graphics.setColor(0xFF8900);//标题栏边框橙色
        graphics.drawRect(dialogX, dialogY, dialogWidth, fontHeight + 4);      

        // Stacked layout with fontHeight 16 and dialogY 112: scoreY 136, box height 20, nameY 136
        // + 20 + 6 = 162, phoneY 162 + 20 + 3 = 185.
        scoreY = dialogY + fontHeight + 4 + 4;//分数区域
        graphics.setColor(0x10BDE1);
        graphics.fillRect(scoreX, scoreY, scoreWidth, scoreHeight);
        graphics.setColor(0x0793B8);
        graphics.drawRect(scoreX, scoreY, scoreWidth, scoreHeight);
        
        int buttonX = 3, buttonColor = 0x10BDE1, buttonBorder = 0x0793B8;
        graphics.setColor(buttonColor);
        graphics.fillRect(buttonX, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, fontHeight + 2 );
        graphics.setColor(buttonBorder);
        graphics.drawRect(buttonX, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, fontHeight + 2 );        

        nameY = scoreY + scoreHeight + 2 + 2 + 2;//姓名区域
        graphics.setColor(0xf0f0f0);
        graphics.fillRect(nameX, nameY, nameWidth, nameHeight);
        graphics.setColor(0xA5D8E3);
        graphics.drawRect(nameX, nameY, nameWidth, nameHeight);

        graphics.setColor(0xC4E5ED);//分隔线
        graphics.drawLine(nameX -2, nameY + nameHeight + 2 + 2, 
                               nameX - 2 + nameWidth + 4, nameY + nameHeight + 2 + 2);
        int margin = 3;
        graphics.setColor(0x10BDE1);
        graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2 );
        graphics.setColor(0x0793B8);
        graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2);        
        
        drawText(graphics, "积分", 120, dialogY+2, 0x5F5F5F, Graphics.TOP | Graphics.HCENTER);
        // The clip cuts the score text to its box; the name and phone boxes are clipped the same
        // way below, so long input is cut off, not wrapped.
        graphics.setClip(scoreX, scoreY, scoreWidth, scoreHeight);
        graphics.setColor(0xffffff);
        graphics.drawString(score+"", 120, scoreY+2, Graphics.TOP | Graphics.HCENTER);//当前得分

        graphics.setColor(0x10,0xb4,0xf0);//浅蓝
        graphics.setClip(nameX, nameY, nameWidth, nameHeight);
        if (nameInput.trim().equals("")) { //若姓名栏为空,则为提示语
            graphics.drawString("按5键输入姓名", 120, nameY +2, Graphics.TOP | Graphics.HCENTER);
      } else
         graphics.drawString(nameInput, 120, nameY   +2, Graphics.TOP | Graphics.HCENTER);//输入的姓名
            // 联网上传时还需填写手机号
            if (editMode == UPDATE_MODE) {
                // The clip is reset first because the phone box lies outside the name clip that is
                // still active.
                graphics.setClip(0, 0, 240, 320);
                phoneY = nameY + nameHeight + 3; //手机号区域
                graphics.setColor(0xf0f0f0);
                graphics.fillRect(phoneX, phoneY, phoneWidth, phoneHeight);
                graphics.setColor(0xA5D8E3);
                graphics.drawRect(phoneX, phoneY, phoneWidth, phoneHeight);
                graphics.setColor(0x10,0xb4,0xf0);
                graphics.setClip(phoneX, phoneY, phoneWidth, phoneHeight);
         
            if (phoneInput.trim().equals(""))
                graphics.drawString("按5键输入手机号", 120, phoneY + 2, Graphics.TOP | Graphics.HCENTER);
                else {
                graphics.drawString(phoneInput, 120, phoneY + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
            graphics.setClip(0, 0, 240, 320);
            // The parity of animFrame alternates the frame colour every paint, and the frame goes
            // around whichever field is focused.
            animFrame = animFrame < 200 ? animFrame + 1 : 0;
            if (animFrame % 2 == 0)
                graphics.setColor(0x5BC0D4);//输入框闪烁色
            else
                graphics.setColor(0x299AB0);//输入框蓝色
            if (nameFocused)
               graphics.drawRect(nameX - 2, nameY - 2, nameWidth + 4, nameHeight + 4);
            else
               graphics.drawRect(phoneX - 2, phoneY - 2, phoneWidth + 4, phoneHeight + 4);

            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 240, 320);

            graphics.drawString("上传", 3, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);

        // Bit 0x20 opens the input dialog for the focused field.
        if ((AppCanvas.keyStates & 0x20) != 0) {//按5键
            keyboard.show(nameFocused);//按5弹出输入框, 编辑当前选中的栏目
        } else if ((AppCanvas.keyStates & 0x1000) != 0) {//按确定键
            // Confirming with a blank name reopens the name editor. In network mode it sends
            // request 0 and then shows CHECKING; otherwise it saves locally and goes straight to
            // page 3 with no request.
            if (nameInput.trim().equals(""))        
                keyboard.show(true);
            else if (editMode == UPDATE_MODE)
                setState(CHECKING, (byte) 0);
            else {
                saveScore();
                setState((byte) 3, (byte) -1);
            }
        } else if ((AppCanvas.keyStates & 0x2000) != 0) {
                close();
        } else if ((AppCanvas.keyStates & 0x100) != 0) {
            // Bits 0x100 and 4 move the focus to the phone field and back to the name field, and
            // only in network mode, where the phone field exists.
            if (editMode == UPDATE_MODE)
                nameFocused = false;
        } else if ((AppCanvas.keyStates & 4) != 0 && editMode == UPDATE_MODE) {
            nameFocused = true;
        }
    }

    /**
     * Draws every held row without paging, using the slot index i % pageSize; only bit 0x2000 is
     * handled here, and it closes the screen.
     */
    private static void paintRecordsFull(Graphics graphics)
      {
        fillRect(graphics, 0, 0, 240, 320, 0x77D6E7);
        graphics.setColor(0xBFF0FA);
        graphics.fillRect(0, titleHeight, 240, listHeight);
        graphics.setColor(0x57C0D8);//分隔直线
        graphics.drawLine(0, titleHeight, 240, titleHeight);
        graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
        //底栏（返回一个按钮）
        int color = 0x10BDE1,        // 按钮底色
            borderColor = 0x0793B8,        // 按钮边框
            textColor = 0xFFFFFF,
            margin = 3;
        graphics.setColor(color);
        graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1,
                               graphics.getFont().stringWidth("返回") + 6, fontHeight + 2);
        graphics.setColor(borderColor);
        graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1,
                               graphics.getFont().stringWidth("返回") + 6, fontHeight + 2);
        graphics.setColor(textColor);  // 按钮字体白色
        graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - margin, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x005E77);
        graphics.drawString("积分榜", 120, 2, Graphics.TOP | Graphics.HCENTER);//标题

        for (int i = 0; i < rows.size(); i++) {
            //绘制排行榜项
            int rowY = titleHeight + 4 + 2 + i % pageSize * rowHeight;//绘制位置
            drawRow(graphics, (String[]) rows.elementAt(i), rowY);
        }

        if ((AppCanvas.keyStates & 0x2000) != 0)
            close();


    }
    /**
     * Paged view of the local records, as shown after saveScore(); unlike the ranking page, its
     * page count comes from rows.size() and it never fetches more rows.
     */
    private static void paintRecordsPage(Graphics graphics) 
    {
        fillRect(graphics, 0, 0, 240, 320, 0x77D6E7);// 背景
        graphics.setColor(0xBFF0FA);
        graphics.fillRect(0, titleHeight, 240, listHeight);
        graphics.setColor(0x57C0D8);
        graphics.drawLine(0, titleHeight, 240, titleHeight);
        graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
        graphics.setColor(0x10BDE1);
        graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2 );
        graphics.setColor(0x0793B8);
        graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, fontHeight + 2 );
        graphics.setColor(0xFFFFFF);
        graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x005E77);
        graphics.drawString("积分榜", 120, 2, Graphics.TOP | Graphics.HCENTER);
   
       if (rows.size() != 0) {
            //绘制当前页的记录
            int i = (page - 1) * pageSize;
            int j = i + pageSize;
            if (j > rows.size())
                j = rows.size();
            for (int k = i; k < j; k++) {
                int rowY = titleHeight + 4 + 2 + k % pageSize * rowHeight;//绘制位置
                drawRow(graphics, (String[]) rows.elementAt(k), rowY);
            }
            graphics.setColor(0x10BDE1);//翻页三角
            if (page > 1) {
                //绘制向上翻页指针（三角形）
                drawTriangle( graphics,120, titleHeight  + 1,
                              120 - 2, titleHeight +1 + 4, 
                              120 + 2, titleHeight + 1 + 4);
            }
            // Last page is rows.size() / pageSize rounded up; with 12 rows and pageSize 5 the down
            // marker disappears on page 3.
            if (page != rows.size() / pageSize + (rows.size() % pageSize == 0 ? 0 : 1)) {
                  //绘制向下翻页指针
                  drawTriangle( graphics, 120, titleHeight + listHeight - 1,
                                120 - 2, titleHeight + listHeight - 1- 4, 
                                120 + 2, titleHeight + listHeight - 1- 4);
    
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("暂无记录", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }

        if ((AppCanvas.keyStates & 0x100) != 0) {
            if (page < rows.size() / pageSize + (rows.size() % pageSize == 0 ? 0 : 1))
                page++;
        } else if ((AppCanvas.keyStates & 4) != 0) {
            if (page > 1)
                page--;
        } else if ((AppCanvas.keyStates & 0x1000) == 0 && (AppCanvas.keyStates & 0x2000) != 0)
                close();
    }//记录页面

    /**
     * Draws the waiting box and, once the request finishes, puts the saved page back in place.
     */
    private static void paintWaiting(Graphics graphics) 
    {   
        graphics.setColor(0x10BDE1);
        graphics.fillRect(3, (320 - 3 * fontHeight) / 2, 240-6, 3 * fontHeight);
        graphics.setColor(0x0793B8);
        graphics.drawRect(3, (320 - 3 * fontHeight) / 2, 240-6, 3 * fontHeight);
        graphics.setColor(0xFFFFFF);
        animFrame = animFrame < 200 ? animFrame + 1 : 0;
        // On every fifth frame the text is reset to the phase message and the next four frames
        // each add a dot, so "链接中." grows to "链接中....." before it resets.
        if (animFrame % 5 == 0)
            loadingText = loadingMessage();
        else
            loadingText += ".";
        graphics.drawString(loadingText, 120, 160, Graphics.TOP | Graphics.HCENTER);
        // setState() cleared status to 0 before sending, so this waits for the request now in
        // progress to reach 4 before restoring returnState.
        if (IntegralClient.status == 4)
            pageState = returnState;
    }
    /**
     * Maps IntegralClient.status 1 to 3 to a phase message; any other value gives the default
     * connecting text.
     */
    private static String loadingMessage() {
        String message = "正在链接网络.";
        if (IntegralClient.status == 1)
            message = "链接中.";
        else if (IntegralClient.status == 2)
            message = "数据下载.";
        else if (IntegralClient.status == 3)
            message = "数据处理中.";
        return message;
    }

    // 切换页面; request 为 -1 时直接切换, 否则先联网再返回 nextState
    private static void setState(byte nextState, byte request) {
        // With request -1 the page changes at once; any other value shows waiting page 4 and
        // remembers nextState for paintWaiting().
        if (request == -1) {
            pageState = nextState;
        } else {
            pageState = 4;
            returnState = nextState;
            // Without this reset, a status of 4 left over from an earlier request would end the
            // wait on the first frame.
            IntegralClient.status = 0;
            network.selectRequest(request);
        }
    }
    // 保存分数到本地记录存储, 按分数排序后最多保留 20 条
    private static void saveScore() {
        // The stored record holds an int count followed by count triples of UTF strings (rank,
        // name, score), and rows receives the same entries that are written.
        try {
            RecordStore store = RecordStore.openRecordStore(storename, true);
            String[][] entries;
            // On an empty store the first addRecord creates record id 1, which later calls read
            // and overwrite.
            if (store.getNumRecords() <= 0) {
                String[] firstEntry = new String[3];
                firstEntry[0] = "1";
                firstEntry[1] = nameInput;
                firstEntry[2] = score + "";
                rows.addElement(firstEntry);
                ByteArrayOutputStream byteOut1 = new ByteArrayOutputStream();
                DataOutputStream dataOut1 = new DataOutputStream(byteOut1);
                dataOut1.writeInt(1);
                dataOut1.writeUTF(firstEntry[0]);
                dataOut1.writeUTF(firstEntry[1]);
                dataOut1.writeUTF(firstEntry[2]);
                byte[] bytes1 = byteOut1.toByteArray();
                store.addRecord(bytes1, 0, bytes1.length);
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            int count = dataIn.readInt();
            // One extra slot at the end holds the new score, with a provisional rank of "1".
            entries = new String[count + 1][3];
            for (int j = 0; j < count; j++) {
                entries[j][0] = dataIn.readUTF();
                entries[j][1] = dataIn.readUTF();
                entries[j][2] = dataIn.readUTF();
            }
            entries[count][0] = "1";
            entries[count][1] = nameInput;
            entries[count][2] = score + "";
            // Bubble sort by score, highest first, parsed from column 2. Equal scores are not
            // swapped, so the new entry sorts after existing equal scores. For example, stored
            // scores 50 and 30 plus a new 40 give [50, 30, 40], and then [50, 40, 30] after a
            // swap.
            for (int k = 0; k < entries.length; k++)
                for (int m = 0; m < entries.length - 1; m++) {
                    String name;
                    String value;
                    if (Integer.parseInt(entries[m][2]) >=
                            Integer.parseInt(entries[m + 1][2]))
                        continue;
                    // Only the name and score columns are swapped, because every rank is rewritten
                    // after sorting.
                    name = entries[m][1];
                    value = entries[m][2];
                    entries[m][1] = entries[(m + 1)][1];
                    entries[m][2] = entries[(m + 1)][2];
                    entries[(m + 1)][1] = name;
                    entries[(m + 1)][2] = value;

                }

            ByteArrayOutputStream byteOut2 = new ByteArrayOutputStream();
            DataOutputStream dataOut2 = new DataOutputStream(byteOut2);
            // The count written matches the number of triples written below: at most 20.
            if (entries.length > 20)
                dataOut2.writeInt(20);
            else
                dataOut2.writeInt(entries.length);
            // Entries are renumbered 1.. by position, and only the first 20 are added to rows and
            // written, so the lowest scores beyond 20 are dropped.
            for (int i = 0; i < entries.length; i++) {
                entries[i][0] = String.valueOf(i + 1);
                if (i < 20) {
                    rows.addElement(entries[i]);
                    dataOut2.writeUTF(entries[i][0]);
                    dataOut2.writeUTF(entries[i][1]);
                    dataOut2.writeUTF(entries[i][2]);
                }
            }

            byte[] bytes2 = byteOut2.toByteArray();
            store.setRecord(1, bytes2, 0, bytes2.length);
        } catch (Exception ex) {
            return;
        }
    }
    // 释放资源并返回上个页面
    private static void close() {
        // Clearing running stops the client's work, and errorCode is reset so that the next screen
        // does not open on the error page.
        if (network != null)
            network.running = false;
        network = null;
        errorCode = 0;
        // rows must be non-null here, so close() needs open() or reload() to have run first.
        rows.removeAllElements();
        rows = null;
        keyboard = null;
        // Handing screenState to the menu is what takes this screen out of the canvas loop.
        AppCanvas.screenState = AppCanvas.MENU;

    }
    // 错误页面
    private static void paintError(Graphics graphics) {
        // Uses the same centred three-line box as the waiting page; codes other than 1 to 3 draw
        // the box and the exit button with no message.
        graphics.setColor(0x10BDE1);
        graphics.fillRect(3, (320 - 3 * fontHeight) / 2, 240-6, 3 * fontHeight);
        graphics.setColor(0x0793B8);
        graphics.drawRect(3, (320 - 3 * fontHeight) / 2, 240-6, 3 * fontHeight);
        graphics.setColor(0xFFFFFF);

        if (errorCode == NETWORK_ERROR)
            graphics.drawString("网络故障", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        else if (errorCode == DATA_ERROR)
            graphics.drawString("数据错误", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        else if (errorCode == UTF_ERROR)
            graphics.drawString("UTF-8错误", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(0xFFD100);//橙色
        graphics.fillRect(120 - graphics.getFont().stringWidth("退出") / 2 - 1,
                (320 - 3 * fontHeight) / 2 + 2 * fontHeight, graphics.getFont().stringWidth("退出") + 2, fontHeight + 2);
        graphics.setColor(0xFF8900);//橙色
        graphics.drawRect(120 - graphics.getFont().stringWidth("退出") / 2 - 1,
                (320 - 3 * fontHeight) / 2 + 2 * fontHeight, graphics.getFont().stringWidth("退出") + 2, fontHeight + 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("退出", 120 - graphics.getFont().stringWidth("退出") / 2 - 1,
                (320 - 3 * fontHeight) / 2 + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);

        // Only bit 0x20 leaves the error page, through close().
        if ((AppCanvas.keyStates & 0x20) != 0)
            close();
    }

    // 绘制行
    private static void drawRow(Graphics graphics, String[] entry, int y)
    {
        // Draws a rank badge sized to entry[0] on the first line, with the name beside it, and a
        // full-width score bar on the second line.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(rowMargin, y, rowWidth, rowHeight);
        graphics.setColor(0x57C0D8);
        graphics.drawRect(rowMargin, y, rowWidth, rowHeight);

        graphics.setColor(0xFFD100);//橙色
        graphics.fillRect(rowMargin + 2, y + 1,
                graphics.getFont().stringWidth(entry[0]) + 2, fontHeight + 2);
        graphics.setColor(0xFF8900);//桔色
        graphics.drawRect(rowMargin + 2, y + 1,
                graphics.getFont().stringWidth(entry[0]) + 2, fontHeight + 2);

        graphics.setColor(0x10BDE1);
        graphics.fillRect(rowMargin + 2, y + fontHeight + 4,
                240 - 2 * rowMargin - 4, fontHeight + 2);

        graphics.setColor(0x0793B8);
        graphics.drawRect(rowMargin + 2, y + fontHeight + 4,
                240 - 2 * rowMargin - 4, fontHeight + 2);
        // Entries with fewer than three columns keep their boxes but get no text.
        if (entry == null || entry.length < 3)
            return;
        graphics.setColor(0xFFFFFF);
        graphics.drawString(entry[0], rowMargin + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x058EA7);//蓝色
        // The clip spans from just right of the badge to the right margin, so a long name is cut
        // instead of overlapping the badge.
        graphics.setClip(rowMargin + 2 + graphics.getFont().stringWidth(entry[0]) + 2,
                y + 1, 240 - rowMargin - (rowMargin + 2 + graphics.getFont().stringWidth(entry[0]) + 2), fontHeight + 2);
        // The name is centred at 120, shifted right by the badge width.
        graphics.drawString(entry[1], 120 + graphics.getFont().stringWidth(entry[0]) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.setClip(rowMargin + 2, y + fontHeight + 4, 240 - 2 * rowMargin - 4, fontHeight + 2);
        graphics.drawString(entry[2], 120, y + fontHeight + 4 + 1, Graphics.TOP | Graphics.HCENTER);
        // Restores the full-screen clip, which the next row and the later button drawing rely on.
        graphics.setClip(0, 0, 240, 320);
    }
}
