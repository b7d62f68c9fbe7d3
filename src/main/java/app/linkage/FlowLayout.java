package app.linkage;

import java.util.List;

class FlowLayout implements ChangeListener {

   final Client2 owner;
   final CategoryPanel options;


   FlowLayout(CategoryPanel options, Client2 owner) {
      this.options = options;
      this.owner = owner;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button) {
      if(button == 0) {
         List windows = this.owner.getWindows();
         windows.sort(new WindowOrderComparator(this));
         double x = 2.0D;
         double y = 24.0D;
         double rowHeight = 0.0D;

         // Places the shown windows left to right, starting a new row when the screen width is reached.
         for(FloatingWindow window : (List<FloatingWindow>)windows) {
            if(!window.isCollapsed() && window.isVisible()) {
               if(x + window.getWidth() > GameClient.getResolution().getWidth()) {
                  x = 2.0D;
                  y += rowHeight + 2.0D;
                  rowHeight = 0.0D;
               }

               if(window.getHeight() > rowHeight) {
                  rowHeight = window.getHeight();
               }

               window.setX(x);
               window.setY(y);
               x += window.getWidth() + 2.0D;
            }
         }
      }

   }
}
