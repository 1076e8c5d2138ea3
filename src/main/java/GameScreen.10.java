import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static int[] valueTable;
    public static int[] spriteTable = new int[419];
    public static int stateCode;
    public static int[] extraTable;
    public static Player musicPlayer;
    public static Font font = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selectedEntry = -1;
    public static int pendingEntry = -1;
    public static int screenHeight = 176;
    public static int frameCounter;
    public static int keyFlags;
    public static int loadProgress;
    public static int menuIndex;
    public static byte[] entryFlags;
    public static byte[] saveData;
    public static int soundIndex;
    public static String[] labels = new String[319];
    public static boolean[] imageLoaded = new boolean[188];
    public static int pauseTime = 0;
    public static Graphics graphics;
    public static boolean paused;
    public static boolean soundOn = false;
    public static boolean vibraOn;
    public static boolean redrawAll;
    public static int menuSelection;
    public static int menuCount;
    public static int menuTop;
    public static int scrollY;
    public static int textLines;
    public static int textOffset;
    public static int viewWidth;
    public static int viewHeight;
    public static int blinkTick;
    public static int maxScroll;
    public static int[] pathBuffer = new int[150];
    public static boolean updatedFlag;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int scrollOffset;
    public static String infoText;
    public static int hitCount2;
    public static int elapsedTicks;
    public static boolean playReady;
    public static int money;
    public static int cursorSlot;
    public static boolean carryingSpecial;
    public static int backdropOffset;
    public static int cloudOffset;
    public static boolean animating2;
    public static short[] curve;
    public static int noneId;
    public static int[] slotTypes;
    public static int[] slotIndices;
    public static int[] slotValues;
    public static int introEndTime;
    public static int cancelTick;
    public static int[] benchProgress;
    public static int[] benchJobs;
    public static int[] benchItems;
    public static int[] benchResults;
    public static int[] machineJobs;
    public static int[] machineItems;
    public static int[] machineStates;
    public static int[] machineReadyTimes;
    public static int[] ovenJobs;
    public static int[] ovenItems;
    public static int[] ovenStates;
    public static boolean bossAlive;
    public static int remainingLocks;
    public static boolean attackLocked;
    public static int lastDropTime;
    public static int droppedItem;
    public static int curTarget;
    public static int heldDeadline;
    public static int combo;
    public static int[] workerStates;
    public static int itemType;
    public static int labelIndex;
    public static int stateCategory;
    public static int stateWeight;
    public static int menuCols;
    public static int menuRows;
    public static int carriedTower;
    public static int enemyHits;
    public static int startTick;
    public static int bestStreak;
    public static int rewardPoints;
    public static int activeWeapon;
    public static int bonusPoints;
    public static int combatKills;
    public static int dialogType;
    public static int dialogStep;
    public static int dialogArg;
    public static int dialogStart;
    public static int dialogLines;
    public static int dialogHeight;
    public static int dialogDeadline;
    public static int difficulty;
    public static boolean active;
    public static boolean tutorialFinished;
    public static boolean waitForSetup;
    public static int autoAdvanceTime;
    public static int animTick;
    public static int pendingCount;
    public static boolean selectionActive;
    public static int stepStartTime;
    public static int deadlineAlt;
    public static int costTotal;
    public static int damageDealt;
    public static int fundsExpense;
    public static int bonus;
    public static int lastWaveTime;
    public static int remaining;
    public static int passedCount;
    public static int watchDogValue;
    public static boolean allSpawned;
    public static int lastSoundTime;
    public static int startMoney;
    public static short[] enemyTypes;
    public static int levelNumber;
    public static int retryCount;
    public static int now;
    public static String statusText;

    /**
     * Once the dialog deadline has passed, any dialog other than type 5 closes and the method
     * returns true. A type-5 dialog instead opens dialog 7 when retryCount is at most 1, otherwise
     * dialog 6, and the method returns false.
     */
    private static boolean checkTimeUp()
    {
        if(now>dialogDeadline)
        {
            if(dialogType!=5)
            {

                dialogType=-1;
                return true;

            }
            else
            if(retryCount<=1)
            {
                showDialog(7,0);
            }
            else
            {
                showDialog(6,0);
            }
        }
        return false;
    }

    private static void drawBackdrop(int cx,int cy,int w,int h)
    {
        // Rounds the inner width up to a whole number of 6-pixel tiles, e.g. w=90 gives
        // 6*((90-7)/6)=78, then the 12 added below makes 90; w=91 gives 84+12=96. Height is
        // handled the same way.
        w=6*((w-6-6+6-1)/6);
        h=6*((h-6-6+6-1)/6);
        w+=12;
        h+=12;
        // Turns the centre point into the top-left corner. This uses the size after rounding, so
        // the frame stays centred even when it grew.
        cx=cx-(w>>1);
        cy=cy-(h>>1);
        graphics.setColor(16645586);
        // The fill is inset 3 pixels on every side, so the edge and corner sprites drawn after it
        // cover its border.
        graphics.fillRect(cx+3,cy+3,w-6,h-6);
        // The top and bottom edge tiles start 6 pixels in from each corner and stop 6 pixels
        // before the far corner. The corner sprites drawn last fill those gaps.
        for(int i=cx+6;i<(cx+w)-6;i+=6)
        {
            _drawSprite(282,i,cy,20,0);
            _drawSprite(283,i,cy+h,36,0);
        }
        for(int i=cy+6;i<(cy+h)-6;i+=6)
        {
            _drawSprite(284,cx,i,20,0);
            _drawSprite(285,cx+w,i,24,0);
        }
        // Corners are drawn after the edges so they sit on top. The anchors 20, 24, 36 and 40 are
        // the Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT combinations.
        _drawSprite(278,cx,cy,20,0);
        _drawSprite(279,cx+w,cy,24,0);
        _drawSprite(280,cx,cy+h,36,0);
        _drawSprite(281,cx+w,cy+h,40,0);
    }

    /**
     * Types 4 and above are shown as a framed, scrollable text box. Types 1 to 3 are shown as a
     * row of 16-pixel icons centred at y 87, with the last icon always sprite 294. Any other
     * positive type draws only the frame.
     */
    private static void drawMenu3(){
        if(dialogType>0)
        {
            if(dialogType>=4)
            {
                drawBackdrop(boxX+(boxWidth>>1),boxY+(boxHeight>>1),boxWidth,boxHeight);
                graphics.setColor(299230);

                textColor=16776846;

                drawText2(textWidth,textX,textY,scrollOffset);
            }
            else
            {
                drawBackdrop(76,87,90,36);
                int y=0;
                int i=0;
                int x=0;
                if(dialogType==1)
                {
                    i=36;
                    x=36;
                    for(y=0;y<dialogLines-1;y++)
                    {
                        // Each icon is centred in its 16-pixel cell using its own image width.
                        _drawSprite(286+y,i+(16-_imageWidth(286+y))/2,87,6,0);
                        i+=16;
                    }
                    _drawSprite(294,i+(16-_imageWidth(294))/2,87,6,0);
                }
                else
                if(dialogType==2)
                {
                    i=36;
                    x=36;
                    for(y=0;y<dialogLines-1;y++)
                    {
                        // The width is taken from sprite 289+y while sprite 290+y is drawn. Keep
                        // both indices in step when changing them.
                        _drawSprite(290+y,i+(16-_imageWidth(289+y))/2,87,6,0);
                        i+=16;
                    }
                    _drawSprite(294,i+(16-_imageWidth(294))/2,87,6,0);
                }
                else
                if(dialogType==3)
                {
                    int z;
                    // center the row of options for the current option count
                    i=x=((5-dialogLines)*16>>1)+36;
                    for(y=0;y<dialogLines-1;y++)
                    {
                        // In type 3 the first option is always sprite 26. Later options come from
                        // 299+y.
                        if(y==0)
                        {
                            z=26;
                        }
                        else
                        {
                            z=299;
                        }
                        if(y==0)
                        {
                            _drawSprite(z,i+(16-_imageWidth(z))/2,87,6,0);
                        }
                        else
                        {
                            _drawSprite(z+y,i+(16-_imageWidth(z+y))/2,87,6,0);
                        }
                        i+=16;
                    }
                    _drawSprite(294,i+(16-_imageWidth(294))/2,87,6,0);
                }
                else
                {
                    return;
                }
                graphics.setColor(33023);
                i=(dialogHeight>>1);
                // x holds the left edge of the row, so the highlight moves 16 pixels per option.
                // The inner rectangle is 16 wide and the outer one adds a 1-pixel border around
                // it.
                int q=dialogStep*16;
                x=x+q;
                y=87-i;
                graphics.drawRect(x,y,15,dialogHeight-1);
                graphics.setColor(128);
                graphics.drawRect(x-1,y-1,17,dialogHeight+1);
            }
        }
    }

    /**
     * Left and right step through the dialogLines options and wrap around at both ends. Text
     * dialogs (type 4 and above) ignore these keys.
     */
    private static void handleMenuInput(int keyState)
    {
        if(dialogType>0)
        {
            if(dialogType>=4)
            {
                return;
            }
            if(!(_keyPressed(keyState,131076)))
            {

            }
            else
            {
                dialogStep--;
                if(dialogStep<0)
                {
                    dialogStep=dialogLines-1;
                }
            }
            if(!(_keyPressed(keyState,131078)))
            {

            }
            else
            {
                dialogStep++;
                if(dialogStep>=dialogLines)
                {
                    dialogStep=0;
                }
            }
            // Confirm is rate-limited to one press every 200 ticks of now, measured from the last
            // accepted press. The dialog closes only if confirmSelection returns true.
            if(_keyPressed(keyState,131084))
            {
                if(now>=dialogStart+200)
                {
                    dialogStart=now;
                    if(!confirmSelection())
                    {

                    }
                    else
                    {
                        dialogType=-1;
                    }
                }
            }
        }
    }

    /**
     * While the timed phase is active, only the option isSpecialStop expects is accepted. Any
     * other choice returns false and leaves the dialog open. Choosing the last option
     * (dialogLines-1) adds no path entry.
     */
    private static boolean confirmSelection()
    {
        if(!active||isSpecialStop())
        {

        }
        else
        {
            return false;
        }
        // The path length is captured before the push so that the first node added to an empty
        // path is entered at once. A path that already had nodes keeps its current target.
        int pathLen=getPathLength();
        if(dialogType==1)
        {
            if(dialogStep==dialogLines-1)
            {

            }
            else
            {
                pushPathEntry(dialogArg,dialogStep);
            }
        }
        else
        if(dialogType==2)
        {
            if(dialogStep==dialogLines-1)
            {

            }
            else
            {
                pushPathEntry(dialogArg,dialogStep);
            }
        }
        else
        if(dialogType==3)
        {
            if(dialogStep==dialogLines-1)
            {

            }
            else
            {
                pushPathEntry(dialogArg,dialogStep);
            }
        }
        if(pathLen==0)
        {
            if(getPathLength()>0)
            {
                enterSlot(getPathNode(0));
            }
        }
        if(active)
        {
            advancePhase();
        }
        return true;
    }

    /**
     * Sets the phase to the idle value 26 and leaves selectionActive set, so the message box is
     * shown.
     */
    private static void resetPhase()
    {
        difficulty=26;
        active=false;
        tutorialFinished=false;
        selectionActive=true;
        autoAdvanceTime=-1;
        animTick=0;
        pendingCount=-1;
    }

    private static void startTimedPhase()
    {
        difficulty=0;
        active=true;
        tutorialFinished=false;
        showPhaseMessage();
        // The first step advances by itself after 3000 ticks of now.
        autoAdvanceTime=now+3000;
        animTick=0;
        pendingCount=-1;
        stepStartTime=now;
    }

    /**
     * Steps 1 to 24 form the phase sequence. Going past 24 ends it. Reaching exactly 25 reloads
     * the level and switches to phase 1, and any later value only sets playReady.
     */
    private static void advancePhase()
    {
        if(!active)
        {
            return;
        }
        difficulty++;
        stepStartTime=now;
        if(difficulty>24)
        {

            active=false;
            tutorialFinished=true;
            // The two difficulty==25 checks must stay in this order so the event sound plays
            // before the level reloads.
            if(difficulty==25)
            {
                playEvent(11,1);
            }
            if(difficulty==25)
            {
                entryFlags[4]=0;
                entryFlags[5]=1;
                applyEntryFlags();
                loadLevel();
                setPhase(1);
            }
            else
            if(difficulty>25)
            {
                playReady=true;
            }
            return;
        }
        showPhaseMessage();
        autoAdvanceTime=-1;
        // pendingCount holds the slot to point at for this step, which can be noneId.
        pendingCount=findSlot(stageKind(),0);
        boolean waitFlag=false;
        // These steps wait until needsSetup reports false. Steps 7, 8, 14 and 24 advance by
        // timeout instead.
        if(difficulty==3||difficulty==11||difficulty==17||difficulty==6||difficulty==22||difficulty==23||difficulty==20)
        {
            waitFlag=true;
        }
        waitForSetup=waitFlag;
        if(difficulty==7||difficulty==8||difficulty==14||difficulty==24)
        {
            autoAdvanceTime=now+3000;
        }
    }

    /**
     * Several conditions below can all call advancePhase in one tick, so a single update can skip
     * more than one step.
     */
    private static void updateTimedPhase()
    {
        if(active&&!selectionActive)
        {
            if(waitForSetup&&!needsSetup())
            {
                advancePhase();
            }
            if(autoAdvanceTime>=0&&now>autoAdvanceTime)
            {
                advancePhase();
            }
            if(difficulty==1||difficulty==15)
            {
                if(matchesStage(activeSlot()))
                {
                    advancePhase();
                }
            }
            // The pointer hint is hidden until animTick is passed, so it blinks in 500-tick
            // intervals.
            if(now>animTick+500)
            {
                animTick=now+500;
            }
        }
    }

    private static void drawHud()
    {
        if(selectionActive)
        {
            drawBackdrop(boxX+(boxWidth>>1),boxY+(boxHeight>>1),boxWidth,boxHeight);
            graphics.setColor(344972);
            drawText2(textWidth,textX,textY,scrollOffset);
        }
        int i=0;
        _drawSprite(122,130,174,0x28,0);
        if(!isInteractive()||selectionActive||now<=animTick||pendingCount==noneId)
        {

        }
        else
        {
            // Places the pointer from the slot's category and weight. For category 1 and weight 2:
            // i=6+(2*2)/2=8, x=17+8+40=65, y=54+28=82. The pointer is clamped so its 13-pixel
            // width stays inside 132.
            int x=getStateCategory(pendingCount);
            int y=getStateWeight(pendingCount);
            i=y*3+(y*(x+1))/2;
            x=17+i+(x+1)*20;
            y=54+y*14;
            int z=x+13;
            if(z>132)
            {
                x=119;
            }
            _drawSprite(124,x,y,0x24,0);
        }
        if(!selectionActive)
        {

        }
        else
        {
            boolean canUpArrow=false;
            if(scrollOffset>0)
            {
                canUpArrow=true;
            }
            boolean canDownArrow=false;
            if(scrollOffset<maxScroll)
            {
                canDownArrow=true;
            }
            drawArrowsChk(canUpArrow,canDownArrow);
            drawSoftKeys2(34,-1);
        }
    }

    private static void showPhaseMessage()
    {
        // Each step's message is stored at labels[85+difficulty], so difficulty must stay within
        // the label range. The idle value 26 maps to 111.
        String remark=labels[85+difficulty];
        selectFont(0);
        selectFont(0);
        // The text is laid out just above the bottom edge of the 176-pixel screen, using the
        // current font height.
        _drawStringEx(0,remark,0,2,132,175-selectFont(1024)-2,8,11,15,true);
        selectionActive=true;
    }

    private static boolean isAtStart()
    {
        boolean res=false;
        if(difficulty==5&&countActiveItems()==0)
        {
            res=true;
        }
        return res;
    }

    private static boolean isFirstStage()
    {
        boolean res=false;
        if(difficulty==1||difficulty==15)
        {
            res=true;
        }
        return res;
    }

    /**
     * These are the options the phase expects: option 0 at step 2, option 3 at step 10 and option
     * 2 at step 16. Every other step rejects menu choices while the phase is active.
     */
    private static boolean isSpecialStop()
    {
        if(difficulty==2)
        {
            boolean res=false;
            if(dialogStep==0)
            {
                res=true;
            }
            return res;
        }
        else
        if(difficulty==10)
        {
            boolean res=false;
            if(dialogStep==3)
            {
                res=true;
            }
            return res;
        }
        else
        if(difficulty==16)
        {
            boolean res=false;
            if(dialogStep==2)
            {
                res=true;
            }
            return res;
        }
        return false;
    }

    /**
     * Returns true while the step's setup is still pending. Steps with no case here never block.
     */
    private static boolean needsSetup()
    {
        switch(difficulty)
        {
            case 3: case 11:
                if(benchJobs[0]!=-1)
                {
                    if(benchItems[0]==-1)
                    {
                        return true;
                    }
                }
                break;
            case 6:
                if(workerStates[0]!=3)
                {
                    return true;
                }
                break;
            case 17:
                if(machineJobs[0]==-1)
                {
                    return true;
                }
                else
                if(machineItems[0]==-1)
                {
                    return true;
                }
                else
                if(now<machineReadyTimes[0])
                {
                    return true;
                }
                break;
            case 20:
                if(workerStates[0]!=5)
                {
                    return true;
                }
                break;
            case 24:
                if(workerStates[0]!=0)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Maps the step to the slot type it points at. Steps 0, 25 and above return noneId.
     */
    private static int stageKind()
    {
        if(difficulty>=1&&difficulty<=4||difficulty>=10&&difficulty<=14)
        {
            return 1;
        }
        else
        if(difficulty>=5&&difficulty<=8||difficulty>=19&&difficulty<=24)
        {
            return 0;
        }
        else
        if(difficulty==9)
        {
            return 5;
        }
        else
        if(difficulty>=15&&difficulty<=18)
        {
            return 2;
        }
        else
        {
            return noneId;
        }
    }

    private static boolean isInteractive()
    {
        boolean res=false;
        if(difficulty==1||difficulty==5||difficulty==9||difficulty==10||difficulty==15||difficulty==19||difficulty>24)
        {
            res=true;
        }
        return res;
    }

    private static boolean matchesStage(int slotIdx)
    {
        if(slotIdx==noneId)
        {
            boolean res=false;
            // Compares against -1 rather than noneId. That only matches stageKind when noneId is
            // -1.
            if(stageKind()==-1)
            {
                res=true;
            }
            return res;
        }
        else
        {
            boolean res=false;
            int slotType=slotTypes[slotIdx];
            int stageType;
            if((stageType=stageKind())==-1)
            {
                res=true;
            }
            else
            if(slotType==stageType)
            {
                res=true;
            }
            return res;
        }
    }

    private static boolean isStage13()
    {
        boolean res=false;
        if(difficulty==13)
        {
            res=true;
        }
        return res;
    }

    /**
     * Only moves forward. Asking for a stage earlier than the current one is ignored.
     */
    private static void setStage(int stage,int slot)
    {
        if(difficulty<=stage)
        {
            playReady=false;
            difficulty=stage;
            pendingCount=slot;
            active=true;
            autoAdvanceTime=now+6000;
            _drawStringEx(0,labels[85+difficulty],0,0,132,88,2,2,8,true);
            playReady=false;
        }
    }

    private static boolean isFinished()
    {
        boolean res=false;
        if(active&&difficulty>24)
        {
            res=true;
        }
        return res;
    }

    private static void resetCounters()
    {
        deadlineAlt=0;
        remaining=0;
        passedCount=0;
        startMoney=0;
    }

    private static void loadLevel()
    {
        // Only the first 18 slots exist. Type-0 slots are reset; other types are reset through the
        // bench, machine and oven arrays below.
        for(int i=0;i<18;i++)
        {
            if(slotTypes[i]==0)
            {
                resetSlot(i);
            }
        }
        for(int j=0;j<4;j++)
        {
            resetItem(j);
        }
        for(int x=0;x<50;x++)
        {
            resetPair(x);
        }
        for(int z=0;z<3;z++)
        {
            benchItems[z]=cancelTick;
            benchResults[z]=cancelTick;
        }
        for(int w=0;w<3;w++)
        {
            machineItems[w]=cancelTick;
            machineStates[w]=-1;
        }
        for(int v=0;v<2;v++)
        {
            ovenStates[v]=-1;
            ovenItems[v]=cancelTick;
        }
        remainingLocks=0;
        bossAlive=false;
        curTarget=cancelTick;
        attackLocked=false;
        carryingSpecial=false;
        cursorSlot=cancelTick;
        // Money carries over between levels and is cleared only on level 1. startMoney records it
        // so the level's balance can be measured.
        if(levelNumber==1){
            money=0;
        }
        startMoney=money;
        costTotal=0;
        damageDealt=0;
        fundsExpense=0;
        bonus=0;
        lastWaveTime=-1;
        allSpawned=false;
        lastSoundTime=0;
        // enemyTypes holds 4 entries per level starting at index 0: a start delay in seconds at
        // +0, the maximum live count at +2 and the wave count at +3.
        remaining=enemyTypes[4*(levelNumber-1)+3];
        passedCount=0;
        // passedCount counts the waves of all earlier levels. For level 3 it is
        // enemyTypes[3]+enemyTypes[7].
        for(int m=1;m<levelNumber;m++)
        {
            passedCount+=enemyTypes[4*(m-1)+3];
        }
        watchDogValue=now;
        // From index 0xc0 there is one pair per global wave, and its second value is the delay in
        // seconds before that wave. The level's first delay is chosen by passedCount.
        deadlineAlt=watchDogValue+1000*enemyTypes[0xc0+2*passedCount+1];
        if(findSlot(4,0)!=noneId)
        {
            startWobble();
        }
        int idx=4*(levelNumber-1);
        startWait(enemyTypes[idx]*1000);
        if(!active)
        {
            playReady=true;
        }
        introEndTime=now+1000;
    }

    /**
     * Charges the running cost of the held target and of every item placed in a bench, machine or
     * oven. Money is clamped at 0, but fundsExpense still counts the full cost.
     */
    private static void applyCosts()
    {
        int cost;
        int e;
        if((e=curTarget)!=cancelTick)
        {
            cost=computeSlotCost(e);
            fundsExpense+=cost;
            money-=cost;
            if(money<0)
            {
                money=0;
            }
        }
        for(int i=0;i<18;i++)
        {
            int slot=slotIndices[i];
            int mapped=cancelTick;
            if(slotTypes[i]==1)
            {
                mapped=benchItems[slot];
            }
            else
            if(slotTypes[i]==2)
            {
                mapped=machineItems[slot];
            }
            else
            if(slotTypes[i]==3)
            {
                mapped=ovenItems[slot];
            }
            if(mapped!=cancelTick)
            {
                cost=computeSlotCost(mapped);
                fundsExpense+=cost;
                money-=cost;
                if(money<0)
                {
                    money=0;
                }
            }
        }
    }

    /**
     * After a wave, advancing is blocked for 3000 ticks. After that the level is over when nothing
     * is active and either all spawns are used or every wave has started.
     */
    private static boolean canAdvance()
    {
        if(now<lastWaveTime+3000)
        {
            return false;
        }
        boolean res=false;
        if(!active&&countActiveItems()==0)
        {
            if(elapsedTicks>=hitCount2||remaining<=0&&lastWaveTime>0)
            {
                res=true;
            }
        }
        return res;
    }

    private static int computeBalance()
    {
        // The net result of the level. It can be negative.
        return damageDealt+bonus-costTotal-fundsExpense;
    }

    /**
     * The order matters. Path motion and phase checks run first, then the stations, then the
     * units, then spawning and the path head. A change made here is seen by later steps in the
     * same tick.
     */
    private static void updateGame()
    {
        updatePathMotion();
        if(active&&!selectionActive)
        {
            updateTimedPhase();
        }
        else
        if(!allSpawned&&elapsedTicks>=hitCount2)
        {
            allSpawned=true;
        }
        for(int i=0;i<3;i++)
        {
            if(benchJobs[i]!=-1)
            {
                if(hasActiveTarget(i))
                {
                    updateTarget(i);
                }
            }
        }
        for(int j=0;j<3;j++)
        {
            if(machineJobs[j]!=-1)
            {
                if(hasEffect(j))
                {
                    updateEffect(j);
                }
            }
        }
        for(int i3=0;i3<2;i3++)
        {
            if(ovenJobs[i3]!=-1)
            {
                if(isSlowed(i3))
                {
                    drawSlotEffect(i3);
                }
            }
        }
        finishWobble();
        endCooldown();
        commitPendingSlot();
        for(int i=0;i<4;i++)
        {
            if(workerStates[i]!=0)
            {
                updateUnit(i);
            }
        }
        if(active)
        {
            if(isAtStart())
            {
                spawnNextWave();
            }
        }
        else
        if(countActiveItems()<enemyTypes[4*(levelNumber-1)+2]&&elapsedTicks<hitCount2&&now>deadlineAlt){
            spawnNextWave();
        }
        if(getPathLength()>0&&animating2)
        {
            int j=getPathNode(0);
            if(slotTypes[j]==1)
            {
                // Only even-numbered benches start while the view is still moving.
                if((slotIndices[j]&1)==0)
                {
                    if(getPathArg(0)>=0)
                    {
                        int x=slotIndices[j];
                        // Converts curve positions to the same fixed-point scale as backdropOffset
                        // (262144 per 14 units). The head target starts only once the scroll lines
                        // up and it lies less than 355766 units ahead.
                        int center=curve[4+x]*262144/14;
                        int center2=curve[5]*262144/14;
                        int dx=center-backdropOffset;
                        if(cloudOffset==center2&&dx>0&&dx<355766)
                        {
                            startTarget(x,getPathArg(0));
                        }
                    }
                }
            }
        }
        if(getPathLength()>0)
        {
            if(!animating2)
            {
                int w=getPathNode(0);
                // A path argument of -2 means the node is passed without acting on it. The node is
                // still removed below.
                if(getPathArg(0)!=-2)
                {
                    switch(slotTypes[w])
                    {
                        case 0:
                            updateTower(w);
                            break;
                        case 1:
                            int t=slotIndices[w];
                            // Argument -3 picks the bench's item up when the hand is empty. Any
                            // other value starts a job with that argument.
                            if(getPathArg(0)==-3)
                            {
                                if(!(selectionChanged()))
                                {
                                    if(!carryingSpecial)
                                    {
                                        cursorSlot=benchItems[t];
                                        benchItems[t]=cancelTick;
                                    }
                                }
                            }
                            else
                            {
                                startTarget(t,getPathArg(0));
                            }
                            break;
                        case 2:
                            int xE;
                            if(!(hasEffect(xE=slotIndices[w])))
                            {
                                if(getPathArg(0)>=0)
                                {
                                    if(selectionChanged())
                                    {
                                        if(machineItems[xE]!=cancelTick)
                                        {
                                            // When both the hand and the station hold items, they
                                            // are combined through tryLink. The hand is cleared
                                            // only when the link succeeds.
                                            if(tryLink(machineItems[xE],cursorSlot))
                                            {
                                                startEffect(xE,machineItems[xE],getPathArg(0));
                                                cursorSlot=cancelTick;
                                            }
                                        }
                                        else
                                        {
                                            startEffect(xE,cursorSlot,getPathArg(0));
                                            cursorSlot=cancelTick;
                                        }
                                    }
                                    else
                                    {
                                        if(machineItems[xE]!=cancelTick)
                                        {
                                            startEffect(xE,machineItems[xE],getPathArg(0));
                                        }
                                    }
                                }
                                else
                                {
                                    if(selectionChanged())
                                    {
                                        if(machineItems[xE]!=cancelTick)
                                        {
                                            if(tryLink(machineItems[xE],cursorSlot))
                                            {
                                                cursorSlot=cancelTick;
                                            }
                                        }
                                        else
                                        {
                                            machineItems[xE]=cursorSlot;
                                            cursorSlot=cancelTick;
                                        }
                                    }
                                    else
                                    if(!carryingSpecial)
                                    {
                                        cursorSlot=machineItems[xE];
                                        machineItems[xE]=cancelTick;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if(!(isSlowed(xE=slotIndices[w])))
                            {
                                if(getPathArg(0)>=0)
                                {
                                    if(selectionChanged())
                                    {
                                        if(ovenItems[xE]!=cancelTick)
                                        {
                                            if(tryLink(ovenItems[xE],cursorSlot))
                                            {
                                                startSlow(xE,ovenItems[xE],getPathArg(0));
                                                cursorSlot=cancelTick;
                                            }
                                        }
                                        else
                                        {
                                            startSlow(xE,cursorSlot,getPathArg(0));
                                            cursorSlot=cancelTick;
                                        }
                                    }
                                    else
                                    {
                                        // With an empty hand and a non-negative argument, the oven
                                        // starts with cursorSlot as it is. The machine branch
                                        // above only starts from its own stored item.
                                        startSlow(xE,cursorSlot,getPathArg(0));
                                    }
                                }
                                else
                                {
                                    if(selectionChanged())
                                    {
                                        if(ovenItems[xE]!=cancelTick)
                                        {
                                            if(tryLink(ovenItems[xE],cursorSlot))
                                            {
                                                cursorSlot=cancelTick;
                                            }
                                        }
                                        else
                                        {
                                            ovenItems[xE]=cursorSlot;
                                            cursorSlot=cancelTick;
                                        }
                                    }
                                    else
                                    if(!carryingSpecial)
                                    {
                                        cursorSlot=ovenItems[xE];
                                        ovenItems[xE]=cancelTick;
                                    }
                                }
                            }
                            break;
                        case 4:
                            if(!(selectionChanged()))
                            {
                                if(!carryingSpecial)
                                {
                                    carryingSpecial=true;
                                    // Each pickup uses one lock. When the count reaches zero,
                                    // startWobble runs.
                                    remainingLocks--;
                                }
                            }
                            if(remainingLocks==0)
                            {
                                startWobble();
                            }
                            break;
                        case 5:
                            if(selectionChanged())
                            {
                                droppedItem=cursorSlot;
                                cursorSlot=cancelTick;
                                lastDropTime=now;
                            }
                            else
                            if(carryingSpecial)
                            {
                                carryingSpecial=false;
                                lastDropTime=now;
                            }
                            break;
                        case 6:
                            startCooldown();
                            break;
                        case 7:
                            if(selectionChanged())
                            {
                                if(!hitRecently())
                                {
                                    curTarget=cursorSlot;
                                    cursorSlot=cancelTick;
                                    heldDeadline=now+lookupEnemyValue(7,0,0);
                                }
                            }
                            else
                            if(!(selectionChanged()))
                            {
                                if(hitRecently())
                                {
                                    if(!carryingSpecial)
                                    {
                                        if(now>heldDeadline)
                                        {
                                            cursorSlot=curTarget;
                                            curTarget=cancelTick;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            ;
                    }
                }
                // The head node is always consumed after acting. The next one is entered straight
                // away, except type-6 slots, which are not entered automatically.
                removePathNode(0);
                if(getPathLength()>0)
                {
                    if(slotTypes[getPathNode(0)]!=6)
                    {
                        enterSlot(getPathNode(0));
                    }
                }
                if(active)
                {
                    if(!(needsSetup()))
                    {
                        advancePhase();
                    }
                }
            }
        }
        if(now>lastSoundTime)
        {
            lastSoundTime=now+200;
        }
    }

}
