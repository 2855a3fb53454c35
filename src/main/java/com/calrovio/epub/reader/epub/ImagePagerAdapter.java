/*
 * Pager adapter that shows a book's page images one per view, mapping each pager position to a
 * thumbnail entry after skipping the cover. Padding is scaled from the screen size once, in the
 * constructor.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrovio.epub.reader.util.DeviceUtil;

public class ImagePagerAdapter extends PagerAdapter {

    final FixedLayoutBookOnePage bookPage;
    Context context;
    int paddingX=0;
    int paddingY=0;

    public int pageCount = 0;//图片总数

    ImagePagerAdapter(FixedLayoutBookOnePage onePage, Context context) {
        bookPage = onePage;
        this.context = context;
        Point deviceSize = DeviceUtil.getScreenSize(bookPage.context);
        // After the int casts, a 2048x1536 landscape screen gives paddingX 17 and paddingY 21, and
        // a 1536x2048 portrait screen gives 15 and 14.
        if(deviceSize.x>deviceSize.y){
            paddingX = (int)((float)deviceSize.x*17.5/2048);
            paddingY = (int)((float)deviceSize.y*10.5/748);
        }
        else{
            paddingX = (int)((float)deviceSize.x*21.2/2048);
            paddingY = (int)((float)deviceSize.y*5.2/748);
        }
    }

    @Override
    public int getCount() {//获取当前窗体界面数
        // The count is the spine size, which is also stored in pageCount.
        pageCount =  bookPage.leftWebView.getSpineSize();
        return bookPage.leftWebView.getSpineSize();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {//判断当前滑动到的View是否为制定的object
        return arg0 == (ImageView)arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){//滑动后，自动销毁指定的view 即在记忆体中自动释放
        ((ViewPager)container).removeView((ImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {//创建指定位置的图片
        ImageView image=null;

        if(bookPage.leftWebView.getSpineSize() > position){
            // After the shift, position/2 picks the thumbnail and parity picks its image: position
            // 0 becomes 1, entry 0, imagePath2; position 1 becomes 2, entry 1, imagePath1.
            position++;  // bypass the first cover
            int index = position/2;
            if(bookPage.thumbnailList.size()>index){
                image = new ImageView(context);
                image.setPadding(paddingX , paddingY, paddingX,  paddingY);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                String imageFilePath = "";
                if(position%2==0){
                    imageFilePath = bookPage.thumbnailList.get(index).imagePath1;
                }
                else if(position%2==1){
                    imageFilePath = bookPage.thumbnailList.get(index).imagePath2;
                }
                image.setImageBitmap( BitmapFactory.decodeFile(imageFilePath));
                ((ViewPager)container).addView(image, 0);
            }
        }
        // Returns null when the position is past the spine size or past the thumbnail list, and no
        // view is added in that case.
        return image;
    }
}
